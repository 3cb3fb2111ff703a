/*
 * Exercises EarthquakeFeed.searchHistorical: the search values are written to preferences as the
 * dialog would, the search is run, and the progress dialog is awaited. A local server records each
 * request path and serves the answer, and the rows that land in the history table are counted.
 * setUp clears the shared static flags and builds the main activity that owns the dialogs and
 * preferences. The cases check the request parameters with and without a home location, the cap
 * and warning for a full answer, and three answers: cut off, cancelled, and empty.
 */
package quakes.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.synerex.terremotiitalia.R;
import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.TestSupport;
import com.synerex.terremotiitalia.database.TerremotiProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.quake.QuakeEvent;
import stubs.QuakeServer;

/** The rules of EarthquakeFeed.searchHistorical: request built from the stored values, answers. */
@RunWith(RobolectricTestRunner.class)
public class HistoricalSearchTest {
    private final Locale locale = Locale.getDefault();
    private Terremoti main;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Terremoti.lastLocation = null;
        // Cancel and update flags are static, so they are cleared before each search starts.
        EarthquakeFeed.cancelSearch = false;
        QuakeEvent.cancelled = false;
        QuakeEvent.updating = false;
        main = Robolectric.buildActivity(Terremoti.class, TestSupport.launcherIntent()).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    @After
    public void restoreLocale() {
        // requestCarriesStoredValues switches the default locale, which would otherwise leak into
        // later tests.
        Locale.setDefault(locale);
    }

    /** Stores the search values as the dialog does (month 0-based). */
    private void store(int[] from, int[] to, int magnitudeStep, int distanceStep) {
        // Eight values are stored: start and end dates as year, month and day, a magnitude step
        // and a distance step.
        prefs.edit().putInt(main.getString(R.string.history_year_min), from[0])
                .putInt(main.getString(R.string.history_month_min), from[1])
                .putInt(main.getString(R.string.history_day_min), from[2])
                .putInt(main.getString(R.string.history_year_max), to[0])
                .putInt(main.getString(R.string.history_month_max), to[1])
                .putInt(main.getString(R.string.history_day_max), to[2])
                .putInt(main.getString(R.string.history_min_level), magnitudeStep)
                .putInt(main.getString(R.string.history_distance), distanceStep).commit();
    }

    /** Runs the search and waits for its progress dialog to close; returns the dialog. */
    private Dialog search() {
        EarthquakeFeed.searchHistorical(main);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The search finishes off the test thread, so the dialog closing marks the end of the
        // whole search.
        TestSupport.waitFor(() -> !progress.isShowing());
        return progress;
    }

    private static int[] daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        // A negative count moves forward, so daysAgo(-1) is tomorrow.
        day.add(Calendar.DATE, -days);
        return new int[] {day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)};
    }

    private int historyRows() {
        return QuakeEvent.countRows(main, TerremotiProvider.STORICO_URI);
    }

    @Test
    public void requestCarriesStoredValues() throws Exception {
        // Under an Italian locale, locale-dependent number formatting would write 42.35 as
        // "42,35", so the dot expected below shows the request is built independently of locale.
        Locale.setDefault(Locale.ITALY);
        QuakeServer server = TestSupport.server(Arrays.asList(TestSupport.line(1, 1, 42.4, 13.5, 3.0, "Pizzoli", "AQ", 10)));
        try {
            // Stored month 7 and 9 (0-based) appear as 08 and 10, and magnitude step 3 becomes
            // minmag=3.5.
            String path = "/historicalSearchWithDistance.php?startdate=20160824&enddate=20161030&minmag=3.5";
            store(new int[] {2016, 7, 24}, new int[] {2016, 9, 30}, 3, 2);
            search();                                   // no home location: no distance
            Location home = new Location("");
            home.setLatitude(42.35);
            home.setLongitude(13.4);
            Terremoti.lastLocation = home;
            search();
            store(new int[] {2016, 7, 24}, new int[] {2016, 9, 30}, 3, 5);
            search();                                   // step 5: no distance filter
            // Only the second search adds coordinates; distance step 2 becomes distance=50, and
            // step 5 drops the filter even though the home location is still set.
            assertEquals(Arrays.asList(path, path + "&latitude=42.35&longitude=13.4&distance=50", path),
                    server.requests());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fullAnswerWarns() throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 201; i++) {
            // 201 quakes spaced a quarter hour apart, one more than the search keeps.
            lines.add(TestSupport.line(i, i * 0.25, 42.4, 13.5, 3.0, "Pizzoli", "AQ", 10));
        }
        QuakeServer server = TestSupport.server(lines);
        try {
            // From ten days ago to tomorrow, so every served line falls inside the range.
            store(daysAgo(10), daysAgo(-1), 0, 5);
            Dialog progress = search();
            // The 201-line answer is cut to 200 stored rows.
            assertEquals(200, historyRows());
            android.app.AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            // The warning must be a separate dialog, not the progress dialog reused.
            assertFalse(warning == progress);
            assertEquals(main.getString(R.string.history_warning),
                    shadowOf(warning).getMessage().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelKeepsTableAndEmptyAnswerClearsIt() throws Exception {
        // An answer cut off midway is a failure: nothing of it is stored.
        ServerSocket cut = TestSupport.rawServer(path -> "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n"
                + TestSupport.line(3, 20, 42.3, 13.3, 4.0, "Scoppito", "AQ", 10) + "mdcNewLine\n3\t2016");
        try {
            store(daysAgo(10), daysAgo(-1), 0, 5);
            search();
        } finally {
            cut.close();
        }
        // Even the complete first line of the cut answer is not stored.
        assertEquals(0, historyRows());
        QuakeServer server = TestSupport.server(Arrays.asList(
                TestSupport.line(1, 30, 42.4, 13.5, 3.0, "Pizzoli", "AQ", 10),
                TestSupport.line(2, 20, 42.3, 13.3, 4.0, "Scoppito", "AQ", 10)));
        try {
            store(daysAgo(10), daysAgo(-1), 0, 5);
            search();
            assertEquals(2, historyRows());

            // Cancelled before the answer is read: the stored results stay.
            store(new int[] {2016, 7, 24}, new int[] {2016, 9, 30}, 0, 5);
            List<Runnable> held = new ArrayList<>();
            // Tasks are held instead of run, so the progress dialog can be cancelled before the
            // search reads its answer.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            EarthquakeFeed.searchHistorical(main);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // The executor is reset before the held tasks run, so the search below runs normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
            for (Runnable task : held) {
                task.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The two rows from the earlier search are still there after the cancelled one
            // completes.
            assertEquals(2, historyRows());

            // An empty answer replaces them with nothing, without the warning.
            main.historyEmpty = true;
            Dialog last = search();
            assertEquals(0, historyRows());
            assertFalse(main.historyEmpty);
            // The progress dialog is still the latest one, so no warning dialog was opened.
            assertSame(last, ShadowDialog.getLatestDialog());
        } finally {
            server.stop();
        }
    }
}
