/*
 * Tests the quake list page under Robolectric. Each row is stored through the same parse-and-save
 * path as the feed download. The main activity is then started and the test waits until both the
 * list and the map are filled. setUp fixes the home point and the list filters in the default
 * shared preferences and in Terremoti.lastLocation, so every saved row is either in or out of the
 * list by construction. Row views are read back as pipe-joined strings by row(), so one equality
 * or regex checks texts, text colours and background together.
 */
package com.synerex.terremotiitalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.quake.QuakeEvent;

import com.google.android.gms.maps.model.LatLng;
import com.synerex.terremotiitalia.database.TerremotiProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.TreeSet;

import quakes.feed.EarthquakeFeed;
import util.DateFormats;

@RunWith(RobolectricTestRunner.class)
public class EventListFragmentTest {
    /**
     * Application context used by setUp for preference keys and the preferences themselves.
     */
    Context app = RuntimeEnvironment.getApplication();

    /** Stores a feed line as the feed download does; returns the row id. */
    public static long save(Uri table, String line) {
        // saveEvent returns the inserted row's content Uri, and parseId reads its trailing number,
        // so this yields the new row id.
        return ContentUris.parseId(QuakeEvent.saveEvent(RuntimeEnvironment.getApplication(), EarthquakeFeed.parseEvent(line), table));
    }

    /**
     * Longitude is fixed at 13.0 and province at PG, so distance from the 42N 13E home depends
     * only on latitude. A step of 0.1 degrees of latitude is about 11.1 km, as the first row's
     * expected text shows.
     */
    static long save(long id, double hoursAgo, double lat, double magnitude, String town, int population) {
        return save(TerremotiProvider.TERREMOTI_URI, TestSupport.line(id, hoursAgo, lat, 13.0, magnitude, town, "PG", population));
    }

    @Before
    public void setUp() {
        // This flag is static and survives from test to test in the same JVM, so it is reset to a
        // known value before each run.
        QuakeEvent.updating = false;
        // the saved home location (42N 13E) and the list settings as the settings screen stores them
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.prefQuakeDistanceReferenceLat), 42000000)
                .putInt(app.getString(R.string.prefQuakeDistanceReferenceLng), 13000000)
                .putString(app.getString(R.string.prefMinMagForList), "5").putString(app.getString(R.string.prefNumOfDays), "days2")
                .putString(app.getString(R.string.prefDistanceFilter), "km100").commit();
        // The last known location is set to the same point as the stored home, so distances do not
        // depend on which source the app reads.
        Terremoti.lastLocation = new Location("");
        Terremoti.lastLocation.setLatitude(42);
        Terremoti.lastLocation.setLongitude(13);
    }

    /**
     * setup() takes the activity through create, start and resume. The poll then waits for exactly
     * the expected number of list rows and at least one map marker, because both pages load
     * asynchronously. Returns the started activity for further checks.
     */
    Terremoti start(int rows) {
        Terremoti main = Robolectric.buildActivity(Terremoti.class, TestSupport.launcherIntent()).setup().get();
        TestSupport.waitFor(() -> main.pagerAdapter.listFragment.getListAdapter().getCount() == rows
                && main.pagerAdapter.mapFragment != null && main.pagerAdapter.mapFragment.map != null
                && !main.pagerAdapter.mapFragment.map.getMarkers().isEmpty());
        return main;
    }

    /** The row's texts, the colours of its distance and magnitude, and its background. */
    static String row(View row) {
        // The id order fixes the string layout as
        // magnitude|date|age|town|location|distance|population|, followed by the hex colours of
        // the distance text, the magnitude text and the row background.
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.magnitude, R.id.date, R.id.age, R.id.town, R.id.location, R.id.distance, R.id.population}) {
            texts.append(((TextView) row.findViewById(id)).getText()).append('|');
        }
        // Colours are ARGB ints printed as hex, for example ff000000 for opaque black. The
        // background cast means a row whose background is not a ColorDrawable fails here.
        return texts + Integer.toHexString(((TextView) row.findViewById(R.id.distance)).getCurrentTextColor()) + "|"
                + Integer.toHexString(((TextView) row.findViewById(R.id.magnitude)).getCurrentTextColor()) + "|"
                + Integer.toHexString(((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void listShowsFilteredRowsAndTapOpensDetails() {
        // The filters are: minimum "5", which is M 2.5 because stored values are twice the
        // magnitude (see SettingsActivityTest), plus 2 days and 100 km. Norcia (M 3.2, 2 h, 11 km)
        // is in. Visso is out at M 2.4, Ussita at 50 h, and Rimini at 44.7N, about 300 km away.
        // Teramo is in, and its population of -1 is shown as n.d.
        long near = save(601, 2, 42.1, 3.2, "Norcia", 5000);
        save(602, 1, 42.0, 2.4, "Visso", 100);
        save(603, 50, 42.0, 3.0, "Ussita", 100);
        save(604, 1, 44.7, 4.0, "Rimini", 100);
        save(605, 3, 42.5, 2.5, "Teramo", -1);
        // Rows come newest first: Norcia, 2 hours ago, at position 0 before Teramo, 3 hours ago.
        Terremoti main = start(2);

        ListView list = main.pagerAdapter.listFragment.getListView();
        // The expected date is formatted from the stored dateTime with the same pattern, so the
        // assertion does not depend on the clock at run time.
        String when = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(QuakeEvent.loadById(main, TerremotiProvider.TERREMOTI_URI, near).dateTime);
        // The comma-to-dot replacement lets the expectation hold under locales that print a
        // decimal comma.
        assertEquals("3.2|" + when + "|2 ore fa|Norcia (PG)| - Norcia area|dist. 11.1km|popol. 5000|ffff8000|ffffc000|ff000000",
                row(list.getAdapter().getView(0, null, list)).replace(',', '.'));
        String second = row(list.getAdapter().getView(1, null, list));
        // The regex skips date, age, location and distance, and pins the magnitude, town, missing
        // population and the three colours.
        assertTrue(second, second.matches("2.5\\|.*\\|Teramo \\(PG\\)\\|.*\\|popol. n.d.\\|ffffff00\\|ffffff00\\|ff000000"));

        // The click passes the row's adapter id, which the test then expects as the eventid extra
        // of the details intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        ShadowActivity.IntentForResult details = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DatiTerremoto.class.getName(), details.intent.getComponent().getClassName());
        assertEquals(near, details.intent.getLongExtra("eventid", -1));
        // "centre on map" of the details comes back to the list, which focuses the map
        DatiTerremoto screen = Robolectric.buildActivity(DatiTerremoto.class, details.intent).setup().get();
        screen.findViewById(R.id.btn_terremoto_al_centro).performClick();
        // receiveResult delivers the details screen's own result intent to main, as the system
        // would on return.
        shadowOf(main).receiveResult(details.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // Page 1 of the view pager is the map.
        TestSupport.waitFor(() -> main.viewPager.getCurrentItem() == 1);
        assertEquals(2, main.alarmHelper.selection);
        // The expected target is built from floats, matching coordinates that went through float
        // precision.
        assertEquals(new LatLng(42.1f, 13.0f), main.pagerAdapter.mapFragment.map.getCameraPosition().target);
    }

    @Test
    public void colourListBandsLocalDaysAndMapButtonFocusesQuake() {
        // The colour-list setting is what makes row backgrounds change with the quake's day.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefColorList), true).commit();
        // The default zone and the shared formatter's zone are process-wide, so both are saved
        // here and restored in finally for later tests.
        TimeZone host = TimeZone.getDefault();
        TimeZone format = DateFormats.dateFormat.getTimeZone();
        // a device in Italy: local days are not UTC days
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        DateFormats.dateFormat.setTimeZone(TimeZone.getDefault());
        try {
            // Only hour and minute are zeroed, so this instant is up to a minute after local
            // midnight, and hours is the time since then. At 10:30 local, hours is about 10.5.
            // Then 701 and 702 fall 3 and 1.2 minutes after that instant, today, and 703 falls one
            // hour before it, yesterday.
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            double hours = (System.currentTimeMillis() - midnight.getTimeInMillis()) / 3600000.0;
            save(701, hours - 0.05, 42.1, 2.5, "Norcia", 1);
            save(702, hours - 0.02, 42.2, 2.5, "Visso", 1);
            save(703, hours + 1, 42.3, 2.5, "Ussita", 1);
            // All three rows pass the filters: M 2.5, at most about 25 hours old and at most 0.3
            // degrees (about 33 km) from home.
            Terremoti main = start(3);

            ListView list = main.pagerAdapter.listFragment.getListView();
            String[] backgrounds = new String[3];
            View last = null;
            for (int i = 0; i < 3; i++) {
                last = list.getAdapter().getView(i, null, list);
                // The greedy pattern removes everything up to the last pipe, leaving only the
                // background hex.
                backgrounds[i] = row(last).replaceAll(".*\\|", "");
            }
            // Newest first puts the two same-day rows at positions 0 and 1. The sorted set must
            // then hold exactly two distinct backgrounds, one for each local day.
            assertEquals(backgrounds[0], backgrounds[1]);
            assertEquals("ff000000 ff303030", String.join(" ", new TreeSet<>(Arrays.asList(backgrounds))));

            // last is the Ussita row at 42.3N. Its map button must switch to the map page and
            // centre on it.
            last.findViewById(R.id.markOnMap).performClick();
            TestSupport.waitFor(() -> main.viewPager.getCurrentItem() == 1);
            assertEquals(2, main.alarmHelper.selection);
            assertEquals(new LatLng(42.3f, 13.0f), main.pagerAdapter.mapFragment.map.getCameraPosition().target);
        } finally {
            // Runs even when an assertion fails, so a changed zone never leaks into other tests.
            TimeZone.setDefault(host);
            DateFormats.dateFormat.setTimeZone(format);
        }
    }
}
