/*
 * Runs the history search end to end against a stub QuakeServer that serves feed lines built by
 * TestSupport.line. The test opens the search dialog from Terremoti's menu, picks a 30-day range,
 * a magnitude and a distance, and waits for the progress dialog to close with the list and the map
 * filled. It then toggles the view mode to the current table and back. It also opens details and
 * share from a history row to check they read that table. The static helpers turn list rows and
 * blue markers into strings for comparison.
 */
package com.synerex.terremotiitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import com.google.android.gms.maps.model.Marker;
import com.synerex.terremotiitalia.social.mdcFacebookActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.quake.QuakeEvent;
import quakes.feed.EarthquakeFeed;
import stubs.QuakeServer;

/** The history search through Terremoti's dialog, the history view and the view switch. */
@RunWith(RobolectricTestRunner.class)
public class HistorySearchTest {
    @Before
    public void reset() {
        // These flags are static and outlive a test in the same JVM, so each is set back to its
        // starting value.
        Terremoti.lastLocation = null;
        EarthquakeFeed.cancelSearch = false;
        QuakeEvent.cancelled = false;
        QuakeEvent.updating = false;
    }

    @Test
    public void searchFromMenuFillsHistoryView() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Home: L'Aquila, saved as MapHomeActivity saves it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.locationLatKey), 42350000)
                .putInt(app.getString(R.string.locationLonKey), 13400000)
                .putString(app.getString(R.string.pref_key_minsismic), "6").commit();   // list: M >= 3.0
        // The server is stopped in finally, so a failed assertion does not leave it running for
        // the next test.
        QuakeServer server = TestSupport.server(Arrays.asList(
                TestSupport.line(1, 240, 42.40, 13.50, 3.0, "Pizzoli", "AQ", 4000),   // in, oldest
                TestSupport.line(6, 168, 42.38, 13.45, 2.5, "Arischia", "AQ", 900),   // below the list's M 3.0
                TestSupport.line(2, 120, 42.30, 13.30, 4.0, "Scoppito", "AQ", 3000),  // in
                TestSupport.line(3, 24 * 60, 42.36, 13.41, 3.5, "Preturo", "AQ", 100), // before start date
                TestSupport.line(4, 72, 42.36, 13.41, 2.0, "Coppito", "AQ", 100),      // below M 2.5
                TestSupport.line(5, 1, 37.50, 15.10, 3.0, "Catania", "CT", 300000)));  // beyond 100 km
        try {
            Terremoti main = Robolectric.buildActivity(Terremoti.class, TestSupport.launcherIntent()).setup().get();
            // Only the map is awaited here, since the current table starts empty and the list has
            // no rows to wait for.
            TestSupport.waitFor(() -> main.pagerAdapter.mapFragment != null && main.pagerAdapter.mapFragment.map != null);
            shadowOf(main).clickMenuItem(R.id.main_history_search);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The end date is today and the start date is 30 days back. Preturo, 60 days old,
            // falls before the start, while Pizzoli at 10 days is inside the range.
            Calendar day = Calendar.getInstance();
            ((DatePicker) dialog.findViewById(R.id.main_history_end)).updateDate(
                    day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            day.add(Calendar.DATE, -30);
            ((DatePicker) dialog.findViewById(R.id.main_history_start)).updateDate(
                    day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            ((Spinner) dialog.findViewById(R.id.main_history_magnitude)).setSelection(1);   // M 2.5
            ((Spinner) dialog.findViewById(R.id.main_history_distance)).setSelection(3);    // 100 km
            // Confirming the dialog starts the search. The newest dialog is then the progress one,
            // which must be showing at once.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());

            ListView list = main.pagerAdapter.listFragment.getListView();
            // The list, the map and the progress dialog finish at different times, so all three
            // are polled together.
            TestSupport.waitFor(() -> !progress.isShowing() && list.getAdapter().getCount() == 2
                    && blueMarkers(main).size() == 2);
            assertEquals(Terremoti.ViewMode.HISTORY, main.viewMode);
            assertTrue(((TextView) main.findViewById(R.id.main_message)).getText().toString()
                    .startsWith(main.getString(R.string.main_view_history)));
            assertFalse(main.historyEmpty);
            // Oldest first, filtered by the list's magnitude only, with distances from home.
            assertEquals(Arrays.asList("3.0 Pizzoli (AQ)", "4.0 Scoppito (AQ)"), rows(list));
            // The distance text is polled on its own rather than asserted straight after the rows.
            TestSupport.waitFor(() -> text(list, 0, R.id.distance).startsWith("dist. "));
            // Marker positions are rounded to one decimal, so Pizzoli at 42.40, 13.50 is matched
            // as 42.4,13.5.
            assertTrue(blueMarkers(main).containsAll(Arrays.asList("42.4,13.5", "42.3,13.3")));

            // The view switch shows the current table (empty here) and back the history one.
            shadowOf(main).clickMenuItem(R.id.main_view_mode);
            // The current table is empty in this test, so the switch must leave no rows and no
            // blue markers.
            TestSupport.waitFor(() -> list.getAdapter().getCount() == 0 && blueMarkers(main).isEmpty());
            shadowOf(main).clickMenuItem(R.id.main_view_mode);
            TestSupport.waitFor(() -> list.getAdapter().getCount() == 2 && blueMarkers(main).size() == 2);

            // Details and share of a history row read the history table.
            shadowOf(list).performItemClick(0);
            DatiTerremoto details = Robolectric.buildActivity(DatiTerremoto.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            assertEquals("3.0", ((TextView) details.findViewById(R.id.terremoto_mag)).getText().toString());
            // Share starts mdcFacebookActivity, which in turn starts an activity whose EXTRA_TEXT
            // holds the share text checked below.
            shadowOf(details).clickMenuItem(R.id.action_share);
            mdcFacebookActivity share = Robolectric.buildActivity(mdcFacebookActivity.class,
                    shadowOf(details).getNextStartedActivity()).setup().get();
            assertTrue(shadowOf(share).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                    .startsWith("Terremoto M 3.0 - Pizzoli area Pizzoli AQ IT"));
        } finally {
            server.stop();
        }
    }

    /**
     * Builds one "magnitude town" string per row, in adapter order.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list, i, R.id.magnitude) + " " + text(list, i, R.id.town));
        }
        return rows;
    }

    static String text(ListView list, int position, int id) {
        ListAdapter adapter = list.getAdapter();
        // Passing null as the recycled view makes the adapter inflate a fresh row on each call, so
        // the texts reflect the adapter's current data.
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Keeps only markers titled "blue". Each coordinate is rounded to one decimal: 42.3999 becomes
     * round(423.999) / 10.0 = 42.4, so float noise does not break the string match.
     */
    static List<String> blueMarkers(Terremoti main) {
        List<String> positions = new ArrayList<>();
        for (Marker marker : main.pagerAdapter.mapFragment.map.getMarkers()) {
            if ("blue".equals(marker.getTitle())) {
                positions.add(Math.round(marker.getPosition().latitude * 10) / 10.0 + ","
                        + Math.round(marker.getPosition().longitude * 10) / 10.0);
            }
        }
        return positions;
    }
}
