/*
 * Checks that the manifest's launcher intent resolves to Terremoti, and that setting that activity
 * up under Robolectric attaches both pager pages and leaves the first page showing.
 */
package com.synerex.terremotiitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerremotiTest {
    @Test
    public void launcherStartsBothPages() {
        Intent launch = TestSupport.launcherIntent();
        assertEquals(Terremoti.class.getName(), launch.getComponent().getClassName());
        Terremoti main = Robolectric.buildActivity(Terremoti.class, launch).setup().get();
        // The map fragment and its map need not exist when setup() returns, so waitFor pumps the
        // main looper until both are there, for up to 20 seconds.
        TestSupport.waitFor(() -> main.pagerAdapter.mapFragment != null && main.pagerAdapter.mapFragment.map != null);
        assertNotNull(main.pagerAdapter.listFragment);
        assertTrue(main.pagerAdapter.listFragment.isAdded());
        assertEquals(0, main.viewPager.getCurrentItem());
    }
}
