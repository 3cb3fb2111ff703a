/*
 * Robolectric tests for the DatiTerremoto details screen, which is opened with an "eventid" row id
 * saved through EventListFragmentTest.save. The first test checks the field texts, the map-search
 * and shakemap button intents, and the mail, SMS and share menu intents. The second, in HISTORY
 * mode, checks the hidden shakemap button, the "n.d" population and an SMS cut to fit 160
 * characters. It then checks the dialog shown when no activity can take the SMS.
 */
package com.synerex.terremotiitalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.quake.QuakeEvent;

import com.synerex.terremotiitalia.database.TerremotiProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DatiTerremotoTest {
    Terremoti main;
    DatiTerremoto screen;

    @Before
    public void setUp() {
        // Both fields are static and survive between tests in the same JVM, so they are reset
        // before each one.
        Terremoti.lastLocation = null;
        QuakeEvent.updating = false;
        // The main activity is built first, so Terremoti.instance and its viewMode exist for the
        // screen opened afterwards.
        main = Robolectric.buildActivity(Terremoti.class, TestSupport.launcherIntent()).setup().get();
    }

    void open(long rowId) {
        screen = Robolectric.buildActivity(DatiTerremoto.class, new Intent(main, DatiTerremoto.class).putExtra("eventid", rowId)).setup().get();
    }

    String text(int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(((TextView) screen.findViewById(id)).getText()).append('|');
        }
        return texts.toString();
    }

    Intent menu(int item) {
        shadowOf(screen).clickMenuItem(item);
        // getNextStartedActivity removes the intent it returns, so each click or menu call reads
        // only the launch it caused.
        return shadowOf(screen).getNextStartedActivity();
    }

    Intent click(int button) {
        screen.findViewById(button).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void detailsShowQuakeAndOfferActions() {
        long row = EventListFragmentTest.save(TerremotiProvider.TERREMOTI_URI, TestSupport.line(801, 2, 42.1, 13.05, 3.2, "Norcia", "PG", 5000));
        Date when = QuakeEvent.loadById(main, TerremotiProvider.TERREMOTI_URI, row).dateTime;
        open(row);
        // The expected time is formatted from the stored dateTime with the same pattern, so the
        // assertion holds in any device time zone.
        assertEquals("Norcia area|Norcia PG IT |" + new SimpleDateFormat("HH:mm:ss").format(when) + "|3.2|10.0|42.1|13.05|5000|",
                text(R.id.terremoto_info, R.id.terremoto_place, R.id.terremoto_time, R.id.terremoto_mag, R.id.terremoto_depth,
                        R.id.terremoto_lat, R.id.terremoto_lon, R.id.terremoto_population));
        Intent search = click(R.id.btn_terremoto_sulla_mappa);
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("https://www.google.it/search?q=terremoto+Norcia+PG+IT+" + new SimpleDateFormat("dd/MM/yyyy").format(when), search.getDataString());
        assertEquals("http://shakemap.ingv.it/data/801/current/products/intensity.jpg", click(R.id.btn_shakemap).getDataString());

        // The mail intent is wrapped in a chooser, and the real ACTION_SEND intent sits in
        // EXTRA_INTENT.
        Intent mail = menu(R.id.action_send_mail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Si \u00e8 verificato un terremoto:\nNorcia area - Norcia PG\nMagnitudo: 3.2\n"));
        assertTrue(menu(R.id.action_send_sms).getStringExtra("sms_body").startsWith("SISMA:Norcia area Mag.3.2 "));
        Intent share = menu(R.id.action_share);
        // Sharing launches mdcFacebookActivity, with the same row id passed as "reportId".
        assertEquals("com.synerex.terremotiitalia.social.mdcFacebookActivity " + row,
                share.getComponent().getClassName() + " " + share.getLongExtra("reportId", -1));
    }

    @Test
    public void historyQuakeHidesShakemapAndSmsFitsOneMessage() {
        main.viewMode = Terremoti.ViewMode.HISTORY;
        // The area name is replaced with a long one to force the SMS text past 160 characters.
        open(EventListFragmentTest.save(TerremotiProvider.STORICO_URI, TestSupport.line(901, 40, 38.5, 16.8, 2.9, "Roccella", "RC", -1)
                .replace("Roccella_area", "Costa_Calabra_sud-orientale_e_Mar_Ionio_settentrionale_(MARE)")));
        assertEquals("2.9|n.d|", text(R.id.terremoto_mag, R.id.terremoto_population));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_shakemap).getVisibility());

        String sms = menu(R.id.action_send_sms).getStringExtra("sms_body");
        // The text is cut with "..." before the hashtag and website, so the total stays within one
        // 160-character SMS.
        assertTrue(sms, sms.length() <= 160 && sms.startsWith("SISMA:Costa Calabra sud-orientale")
                && sms.endsWith("... #TerremotiItalia " + screen.getString(R.string.app_website)));
        // From here, starting an activity that nothing resolves throws, so the screen's fallback
        // alert must appear instead of an SMS intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(R.id.action_send_sms);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Non \u00e8 stata trovata"));
    }
}
