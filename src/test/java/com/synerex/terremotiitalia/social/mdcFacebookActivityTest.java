/*
 * Robolectric tests that start the share screen with a stored quake row id and check its three
 * outcomes: a plain-text ACTION_SEND to the Facebook package, a "not installed" toast, or a "not
 * found" toast. The screen finishes in each case. setUp builds the main activity first, because
 * share uses it as the context of the start intent. The second test switches that activity's view
 * mode to HISTORY and stores its row in the STORICO table.
 */
package com.synerex.terremotiitalia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.quake.QuakeEvent;

import com.synerex.terremotiitalia.EventListFragmentTest;
import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.TestSupport;
import com.synerex.terremotiitalia.database.TerremotiProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class mdcFacebookActivityTest {
    Terremoti main;

    @Before
    public void setUp() {
        // Both fields are static, so values left by an earlier test would reach this one unless
        // they are reset first.
        Terremoti.lastLocation = null;
        QuakeEvent.updating = false;
        main = Robolectric.buildActivity(Terremoti.class, TestSupport.launcherIntent()).setup().get();
    }

    /**
     * setup() runs the create, start and resume steps, so the screen has done its work when this
     * returns.
     */
    mdcFacebookActivity share(long reportId) {
        Intent intent = new Intent(main, mdcFacebookActivity.class).putExtra("reportId", reportId);
        return Robolectric.buildActivity(mdcFacebookActivity.class, intent).setup().get();
    }

    @Test
    public void shareHandsQuakeTextToFacebook() {
        long row = EventListFragmentTest.save(TerremotiProvider.TERREMOTI_URI, TestSupport.line(801, 2, 42.1, 13.05, 3.2, "Norcia", "PG", 5000));
        mdcFacebookActivity screen = share(row);
        // Reads the intent the screen asked Robolectric to start, which a real device would have
        // launched.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start is fixed: magnitude, area, province and country, then a dash; the text
        // after the dash is not checked.
        assertTrue(text, text.startsWith("Terremoto M 3.2 - Norcia area Norcia PG IT - "));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void historyQuakeMissingFacebookAndUnknownIdAreTold() {
        main.viewMode = Terremoti.ViewMode.HISTORY;
        long row = EventListFragmentTest.save(TerremotiProvider.STORICO_URI, TestSupport.line(802, 900, 44.9, 11.0, 5.9, "Mirandola", "MO", 68000));
        // With this set, Robolectric refuses to start an intent that no installed activity
        // resolves, so the Facebook intent fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(share(row).isFinishing());
        assertEquals("Facebook non \u00e8 installato", ShadowToast.getTextOfLatestToast());
        // One past the id just saved, for which no row is stored.
        assertTrue(share(row + 1).isFinishing());
        assertEquals("Terremoto non trovato", ShadowToast.getTextOfLatestToast());
    }
}
