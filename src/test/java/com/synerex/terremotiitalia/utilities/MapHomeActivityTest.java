/*
 * Robolectric tests for the map screen where the user picks the home point that quake distances
 * are measured from. A shadow Geocoder replaces the device service, and each test sets whether it
 * is present, whether it fails, and what it answers. setUp clears preferences, static app state
 * and the shadow's lists so that nothing passes from one test to the next. The tests drive the
 * screen through its search dialog and zoom button. They then check the camera, the marker, the
 * saved preferences and Terremoti.lastLocation. Once the background update ends, they also check
 * the distance column recomputed in both the TERREMOTI and STORICO tables.
 */
package com.synerex.terremotiitalia.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.quake.QuakeEvent;

/**
 * The Config line installs HostGeocoder for every Geocoder created while these tests run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapHomeActivityTest.HostGeocoder.class)
public class MapHomeActivityTest {
    /** The device's geocoding service: its answers are set by each test, as the host would give them. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * The value isPresent reports; false stands for a device with no geocoding backend.
         */
        static boolean present;
        /**
         * When true, every lookup throws IOException, as a failing network service would.
         */
        static boolean offline;
        /**
         * Answers for lookups by name (byName) and by coordinates (byPoint), in the order they are
         * returned. They are static so a test can fill them before the screen creates its
         * Geocoder.
         */
        static final List<Address> byName = new ArrayList<>();
        static final List<Address> byPoint = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return present;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            return answer(byName, max);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            return answer(byPoint, max);
        }

        private static List<Address> answer(List<Address> answers, int max) throws IOException {
            if (offline)
                throw new IOException("service not available");
            // Returns at most max entries as a fresh list: with two stored answers and max 1, only
            // the first comes back.
            return new ArrayList<>(answers.subList(0, Math.min(max, answers.size())));
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() {
        // commit writes at once, so the screen built later cannot read a home saved by an earlier
        // test.
        prefs.edit().clear().commit();
        Terremoti.instance = null;
        Terremoti.lastLocation = null;
        QuakeEvent.updating = false;
        HostGeocoder.present = true;
        HostGeocoder.offline = false;
        HostGeocoder.byName.clear();
        HostGeocoder.byPoint.clear();
    }

    private static Address address(double lat, double lon, String line) {
        Address address = new Address(Locale.ITALY);
        address.setLatitude(lat);
        address.setLongitude(lon);
        address.setAddressLine(0, line);
        return address;
    }

    private void insert(Uri table) {
        ContentValues v = new ContentValues();
        // The 999 km distance is a marker that assertDistanceFrom watches for; once it changes,
        // the row has been recomputed.
        v.put("date_time", System.currentTimeMillis());
        v.put("latitude", 43.0);
        v.put("longitude", 12.0);
        v.put("distance", 999.0);
        context.getContentResolver().insert(table, v);
    }

    /** Waits for the background recomputation, then checks the stored distance from the new home. */
    private void assertDistanceFrom(Uri table, double lat, double lon) {
        float[] metres = new float[1];
        // distanceBetween gives metres; the check divides by 1000 and allows 0.5 km, matching a
        // table stored in km.
        Location.distanceBetween(43.0, 12.0, lat, lon, metres);
        // Both conditions are needed: the flag alone could be read false before the update has
        // even started.
        TestSupport.waitFor(() -> !QuakeEvent.updating && distance(table) != 999f);
        assertEquals(metres[0] / 1000, distance(table), 0.5);
    }

    private float distance(Uri table) {
        try (Cursor c = context.getContentResolver().query(table, null, null, null, null)) {
            // Column 11 is read as the distance column; an empty table yields 0.
            return c.moveToFirst() ? c.getFloat(11) : 0;
        }
    }

    private static GoogleMap map(MapHomeActivity home) {
        // The screen's private map field is filled only later, so the helper polls until it is
        // set.
        TestSupport.waitFor(() -> ReflectionHelpers.getField(home, "map") != null);
        return ReflectionHelpers.getField(home, "map");
    }

    /** Types text in the search dialog and waits until the search has answered. */
    private static AlertDialog search(MapHomeActivity home, String text) {
        home.findViewById(R.id.search_address_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A ProgressDialog is shown while the search runs; once it is replaced, the latest dialog
        // is the answer: a chooser or a message.
        TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void homeFromAddressSearchRecomputesDistances() {
        insert(TerremotiProvider.TERREMOTI_URI);
        insert(TerremotiProvider.STORICO_URI);
        // Opening the screen through the distance-reference preference checks that this preference
        // starts it; the started intent is reused below.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference entry = settings.findPreference(context.getString(R.string.prefQuakeDistanceReference));
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        MapHomeActivity home = Robolectric.buildActivity(MapHomeActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        GoogleMap map = map(home);
        // No home is saved yet, so no marker is placed.
        assertNull(home.marker);

        HostGeocoder.byName.add(address(45.46, 9.19, "Milano MI"));
        HostGeocoder.byName.add(address(43.11, 12.39, "Perugia PG"));
        HostGeocoder.byPoint.add(address(43.11, 12.39, "Corso Vannucci, Perugia"));
        AlertDialog chooser = search(home, "Corso Vannucci");
        // Each item is an address line followed by a space, in the geocoder's order.
        assertArrayEquals(new CharSequence[] {"Milano MI ", "Perugia PG "}, shadowOf(chooser).getItems());
        // Picking Perugia (index 1) triggers a reverse lookup of its point, which byPoint answers
        // with the street name.
        shadowOf(chooser).clickOnItem(1);
        assertEquals(new LatLng(43.11, 12.39), map.getCameraPosition().target);
        // Choosing an address sets both the target and a fixed zoom of 8.
        assertEquals(8f, map.getCameraPosition().zoom, 0f);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // the reverse lookup of the chosen point names it
        assertEquals("Corso Vannucci, Perugia ", ShadowToast.getTextOfLatestToast());
        // Coordinates are saved as integer millionths of a degree: 43.11 × 1 000 000 = 43110000.
        assertEquals(43110000, prefs.getInt(context.getString(R.string.locationLatKey), 0));
        assertEquals(12390000, prefs.getInt(context.getString(R.string.locationLonKey), 0));
        assertEquals("Corso Vannucci, Perugia ", prefs.getString(context.getString(R.string.prefQuakeDistanceReference), null));
        assertEquals(12.39, Terremoti.lastLocation.getLongitude(), 1e-9);
        // The marker's point is built from floats, so it is compared with float-rounded 43.11 and
        // 12.39.
        assertEquals(new LatLng(43.11f, 12.39f), home.marker.getPosition());
        assertEquals("Corso Vannucci, Perugia ", home.marker.getSnippet());
        assertDistanceFrom(TerremotiProvider.TERREMOTI_URI, 43.11, 12.39);
        assertDistanceFrom(TerremotiProvider.STORICO_URI, 43.11, 12.39);
    }

    @Test
    public void cameraCentreAndFailedSearches() {
        insert(TerremotiProvider.TERREMOTI_URI);
        MapHomeActivity home = Robolectric.buildActivity(MapHomeActivity.class).setup().get();
        GoogleMap map = map(home);
        // no saved home: the first camera change fits the Italy box
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(seen.contains(new LatLng(35.48, 6.6)) && seen.contains(new LatLng(47.1, 18.6)));
        assertEquals(12.6, map.getCameraPosition().target.longitude, 1e-6);

        search(home, "");
        // An empty query is dropped before any lookup, so no progress dialog appears.
        assertFalse(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        // Each case is {present, offline, expected message}: no geocoder, a geocoder that throws,
        // and one that finds nothing because byName is empty.
        int[][] cases = {{0, 0, R.string.geocoder_unavailable}, {1, 1, R.string.geocoder_lookup_failed},
                {1, 0, R.string.address_not_found}};
        for (int[] c : cases) {
            HostGeocoder.present = c[0] == 1;
            HostGeocoder.offline = c[1] == 1;
            AlertDialog message = search(home, "Atlantide");
            assertEquals(context.getString(R.string.geocoder_message_title), shadowOf(message).getTitle().toString());
            assertEquals(context.getString(c[2]), shadowOf(message).getMessage().toString());
        }
        // None of the failed searches saved a home.
        assertFalse(prefs.contains(context.getString(R.string.locationLatKey)));

        // the zoom button saves the camera centre; with no geocoder its label is the coordinates
        HostGeocoder.present = false;
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(44.5, 11.25)).zoom(6f).build()));
        home.findViewById(R.id.zoom_camera_button).performClick();
        // The button itself sets zoom 8, from the 6 the camera had.
        assertEquals(8f, map.getCameraPosition().zoom, 0f);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // With no geocoder, the label falls back to the coordinates in this format.
        assertEquals("Lat:44.5, Lon:11.25", home.marker.getSnippet());
        assertEquals(new LatLng(44.5, 11.25), home.marker.getPosition());
        // 44.5 × 1 000 000 = 44500000, the same integer form as an address search.
        assertEquals(44500000, prefs.getInt(context.getString(R.string.locationLatKey), 0));
        assertEquals(11250000, prefs.getInt(context.getString(R.string.locationLonKey), 0));
        assertDistanceFrom(TerremotiProvider.TERREMOTI_URI, 44.5, 11.25);
    }
}
