/*
 * Covers how EarthquakeFeed fetches, parses and stores the current-quakes feed. Each test starts
 * from cleared static flags and talks to a local QuakeServer or to no server at all. One case goes
 * through the app as a user would: pick the feed in settings, refresh from the menu, then check
 * the request, the stored rows, the saved latest id, the status text and the widget broadcasts.
 * Other cases parse single feed lines under a fixed time zone and check that failed or cancelled
 * downloads leave the stored quakes as they were.
 */
package quakes.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.quake.QuakeEvent;

import com.synerex.terremotiitalia.R;
import com.synerex.terremotiitalia.SettingsActivity;
import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.TestSupport;
import com.synerex.terremotiitalia.database.TerremotiProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.TimeZone;

import stubs.QuakeServer;
import util.DateFormats;

@RunWith(RobolectricTestRunner.class)
public class EarthquakeFeedTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // These statics outlive a single test, so a cancel or update flag left set by one test
        // would change how the next one behaves.
        Terremoti.lastLocation = null;
        EarthquakeFeed.cancelDownload = false;
        EarthquakeFeed.updateInProgress = false;
        QuakeEvent.updating = false;
    }

    /** EventId and distance of the stored quakes, newest first. */
    String stored() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(TerremotiProvider.TERREMOTI_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                // Column 1 is the EventId and column 11 the distance; a null distance adds
                // nothing, so a row prints as "9;" or "501 11km;".
                rows.append(c.getLong(1)).append(c.isNull(11) ? "" : String.format(" %.0fkm", c.getFloat(11))).append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void menuRefreshStoresFeedAndRefreshesScreens() throws Exception {
        // a news text stored by an earlier push
        prefs.edit().putString(app.getString(R.string.tiMessagesKey), "Notizia")
                .putInt(app.getString(R.string.locationLatKey), 42000000).putInt(app.getString(R.string.locationLonKey), 13000000).commit();
        // The third line stops after the time, so it must be skipped, leaving three of the four
        // lines stored.
        QuakeServer server = TestSupport.server(Arrays.asList(
                TestSupport.line(501, 0.01, 42.1, 13.0, 3.2, "Norcia", "PG", 5000),
                TestSupport.line(504, 5, 43.0, 12.0, 2.4, "Assisi", "PG", -1),
                "503\t2026\t01\t01\t10:00:00",
                TestSupport.line(502, 30, 38.0, 15.0, 4.1, "Messina", "ME", 200000)));
        try {
            Terremoti main = Robolectric.buildActivity(Terremoti.class, TestSupport.launcherIntent()).setup().get();
            // The map must be ready before the refresh, otherwise the marker check below would
            // have nothing to look at.
            TestSupport.waitFor(() -> main.pagerAdapter.mapFragment != null && main.pagerAdapter.mapFragment.map != null);
            // the feed is picked in the settings screen opened from the menu
            shadowOf(main).clickMenuItem(R.id.main_settings);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            settings.findPreference(app.getString(R.string.preferred_algorithm)).performClick(settings.getPreferenceScreen());
            shadowOf(Looper.getMainLooper()).idle();
            // Item 2 is the third entry of the preferred-algorithm list; the request check below
            // shows which feed path it selects.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            shadowOf(Looper.getMainLooper()).idle(); // the list saves its value when its dialog is dismissed
            shadowOf(main).clickMenuItem(R.id.main_refresh);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The progress dialog must be up right after the menu click, before the download has
            // finished.
            assertTrue(dialog.isShowing());
            // The wait ends only once the dialog has closed, the list holds the three valid
            // quakes, and the map has markers.
            TestSupport.waitFor(() -> !dialog.isShowing() && main.pagerAdapter.listFragment.getListAdapter().getCount() == 3
                    && !main.pagerAdapter.mapFragment.map.getMarkers().isEmpty());

            assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/iResia.txt?")));
            assertEquals("501 11km;504 138km;502 476km;", stored());
            // 504 is the largest EventId in the feed, although 501 comes first in the stored
            // order.
            assertEquals(504L, prefs.getLong(app.getString(R.string.latest_remote_id), 0));
            assertTrue(((TextView) main.findViewById(R.id.main_message)).getText().toString()
                    .startsWith(app.getString(R.string.main_view_current) + "  Ultimo aggiornamento: "));
            // the three widget providers are told
            assertEquals(3, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.hasExtra("appWidgetIds")).count());
        } finally {
            server.stop();
        }
    }

    @Test
    public void parseEventReadsFieldsAndShiftsFeedTimeToUtc() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone formatZone = DateFormats.dateFormat.getTimeZone();
        // Fixing a zone with daylight saving makes the expected epoch values fail if the parser
        // used local time instead of UTC, both in summer and in winter.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        DateFormats.dateFormat.setTimeZone(TimeZone.getDefault());
        try {
            // Underscores in the district become spaces, and the trailing space is kept, as the
            // "|" in the expected text shows.
            QuakeEvent q = EarthquakeFeed.parseEvent("77\t2026\t07\t01\t10:00:00\t42.6910\t13.2400\t3.4\t9.6\tMonti_della_Laga \tIT\tRI\tAmatrice\t11500");
            // feed times are UTC: 2026-07-01T10:00:00Z, then 2026-01-15T10:00:00Z
            assertEquals("1782900000000 77 42.691 13.24 3.4 9.6 Monti della Laga |IT RI Amatrice 11500", q.dateTime.getTime() + " " + q.eventId
                    + " " + q.latitude + " " + q.longitude + " " + q.magnitude + " " + q.depth + " " + q.district + "|"
                    + q.country + " " + q.province + " " + q.town + " " + q.nearbyPopulation);
            q = EarthquakeFeed.parseEvent("78\t2026\t01\t15\t10:00:00\t42.0\t13.0\t2.0\t5.0\tAquilano");
            // With only the district present, the town is empty and the population is -1.
            assertEquals("1768471200000||-1", q.dateTime.getTime() + "|" + q.town + "|" + q.nearbyPopulation);
            // Nine fields, with no district, is too short and gives null.
            assertNull(EarthquakeFeed.parseEvent("79\t2026\t01\t15\t10:00:00\t42.0\t13.0\t2.0\t5.0"));
            // A population that is not a number makes the whole line rejected.
            assertNull(EarthquakeFeed.parseEvent("80\t2026\t01\t15\t10:00:00\t42.0\t13.0\t2.0\t5.0\tX\tIT\tAQ\tL'Aquila\tmolti"));
        } finally {
            // Default zone and format zone are both put back, so later tests keep their own time
            // handling.
            TimeZone.setDefault(zone);
            DateFormats.dateFormat.setTimeZone(formatZone);
        }
    }

    @Test
    public void failedOrCancelledDownloadKeepsStoredEvents() throws Exception {
        // One quake, id 9, is stored first; every failure below must leave it as the only row.
        QuakeEvent.saveEvent(app, EarthquakeFeed.parseEvent(TestSupport.line(9, 2, 42, 13, 3, "Visso", "MC", 1)), TerremotiProvider.TERREMOTI_URI);
        String feed = app.getString(R.string.url) + app.getString(R.string.bollettinoLocale);
        // No server is running yet, so the fetch reports a negative status (-4) in element 0.
        assertEquals(-4, EarthquakeFeed.fetchLinesWithProgress(feed, null)[0]);
        // A failed fetch returns no events and does not clear the stored row.
        assertTrue(EarthquakeFeed.refreshEvents(app, null).isEmpty());
        assertEquals("9;", stored());
        QuakeServer server = TestSupport.server(Arrays.asList(TestSupport.line(10, 1, 42, 13, 3, "Ussita", "MC", 1)));
        try {
            // A missing file on a running server gives a different status (-1) from the connection
            // failure above.
            assertEquals(-1, EarthquakeFeed.fetchLinesWithProgress(app.getString(R.string.url) + "nothing.txt", null)[0]);
            // The progress dialog is cancelled before the download task runs.
            ArrayDeque<Runnable> queued = new ArrayDeque<>();
            // From here on, async tasks are only queued; they run when the loop below drains them,
            // after the dialog has been cancelled.
            ShadowPausedAsyncTask.overrideExecutor(queued::add);
            Terremoti main = Robolectric.buildActivity(Terremoti.class, TestSupport.launcherIntent()).setup().get();
            shadowOf(main).clickMenuItem(R.id.main_refresh);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.cancel();
            // The cancel must have raised the flag before the queued download is allowed to run.
            TestSupport.waitFor(() -> EarthquakeFeed.cancelDownload);
            while (!queued.isEmpty()) {
                queued.poll().run();
            }
            TestSupport.waitFor(() -> !dialog.isShowing());
            // The download ran after the cancel and must not have replaced the stored row.
            assertEquals("9;", stored());
            // the next download is not stopped by the old cancel
            assertEquals(0, EarthquakeFeed.fetchLinesWithProgress(feed, null)[0]);
        } finally {
            server.stop();
        }
    }
}
