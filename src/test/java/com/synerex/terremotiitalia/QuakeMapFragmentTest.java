/*
 * Tests the map page: markers and labels for the filtered quakes, intensity rings on a tapped
 * quake, and the settings dialog's layers. It also covers marker icon sizes and age colours,
 * fitting the map to Italy, the marker limit with the progress bar, and parsing of fault
 * coordinate blocks. Rows are inserted straight into the provider. openMap starts the main
 * activity and waits until the map fragment has no pending tasks and shows blue markers.
 * FillCanvas records each filled circle's colour in its bitmap's description, which fill() reads
 * back, since legacy graphics paint no pixels.
 */
package com.synerex.terremotiitalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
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
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import app.quake.QuakeEvent;
import quakes.feed.EarthquakeFeed;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QuakeMapFragmentTest.FillCanvas.class)
public class QuakeMapFragmentTest {
    /** Legacy graphics paint no pixels: note each filled circle's colour in its bitmap's description. */
    @Implements(Canvas.class)
    public static class FillCanvas extends ShadowLegacyCanvas {
        @Override
        @Implementation
        protected void drawCircle(float cx, float cy, float radius, Paint paint) {
            // Calling the parent first keeps the legacy shadow's own description of the draw. Only
            // filled circles add a colour entry, so stroked outlines do not add noise.
            super.drawCircle(cx, cy, radius, paint);
            if (paint.getStyle() == Paint.Style.FILL)
                appendDescription("fill " + Integer.toHexString(paint.getColor()));
        }
    }

    /**
     * Each test instance reads and writes the default shared preferences of the application
     * context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() {
        // a road map from the start: no bitmap rebuild racing with the first load
        prefs.edit().clear().putString(context.getString(R.string.prefMapStyle), "Stradale").commit();
        // These statics persist across tests in the same JVM, so each is reset before every test.
        Terremoti.instance = null;
        Terremoti.lastLocation = null;
        EarthquakeFeed.updateInProgress = false;
        QuakeEvent.updating = false;
    }

    private long insert(double hoursAgo, double lat, double lon, double magnitude, Double distance) {
        ContentValues v = new ContentValues();
        // nanoTime gives each insert its own EventId, even within one test.
        v.put("EventId", System.nanoTime());
        // A negative hoursAgo puts the quake in the future; -1 means one hour ahead of the clock.
        v.put("date_time", System.currentTimeMillis() - (long) (hoursAgo * 3600000L));
        v.put("latitude", lat);
        v.put("longitude", lon);
        v.put("deep", 9.0);
        v.put("magnitude", magnitude);
        v.put("country", "IT");
        v.put("province", "PG");
        v.put("town", "Paese");
        // A null distance is stored as an SQL NULL through the Double overload.
        v.put("distance", distance);
        // The new row id is the last path segment of the Uri that insert returns.
        return Long.parseLong(context.getContentResolver().insert(TerremotiProvider.TERREMOTI_URI, v).getLastPathSegment());
    }

    /** Starts the app as the launcher does and waits until the map page has drawn its quakes. */
    private static QuakeMapFragment openMap() {
        Terremoti main = Robolectric.buildActivity(Terremoti.class, TestSupport.launcherIntent()).setup().get();
        TestSupport.waitFor(() -> main.pagerAdapter.mapFragment != null && main.pagerAdapter.mapFragment.map != null);
        QuakeMapFragment map = main.pagerAdapter.mapFragment;
        // Both conditions are needed: no pending tasks alone could be true before the first load
        // has started.
        TestSupport.waitFor(() -> map.pendingTasks == 0 && !markers(map, "blue").isEmpty());
        return map;
    }

    /** Markers with this title, or label markers (those with a snippet) for null. */
    private static List<Marker> markers(QuakeMapFragment map, String title) {
        List<Marker> found = new ArrayList<>();
        // A null title selects labels by their snippet; otherwise markers are matched on their
        // exact title.
        for (Marker marker : map.map.getMarkers())
            if (title == null ? marker.getSnippet() != null : title.equals(marker.getTitle()))
                found.add(marker);
        return found;
    }

    /**
     * Positions are compared with the float value of lat, because marker coordinates pass through
     * float precision. Returns the first matching label, or null if none matches.
     */
    private static Marker labelAt(QuakeMapFragment map, double lat) {
        for (Marker marker : markers(map, null))
            if (marker.getPosition().latitude == (float) lat)
                return marker;
        return null;
    }

    @Test
    public void mapMarksFilteredQuakesAndOpensTheTappedOne() {
        // "6" is M 3.0, with a one-day window and 100 km. The 5.0 quake and the 3.4 quake with no
        // stored distance pass. The M 2.5 one, the 30-hour-old one and the 300 km one do not. That
        // gives two blue markers and two labels.
        prefs.edit().putString(context.getString(R.string.prefMinMagForList), "6")
                .putString(context.getString(R.string.prefNumOfDays), "days1")
                .putString(context.getString(R.string.prefDistanceFilter), "km100").commit();
        long strong = insert(2, 43.0, 12.5, 5.0, 20.0);
        long weak = insert(10, 42.0, 13.5, 3.4, null);
        insert(1, 44.0, 11.0, 2.5, 20.0);  // below the minimum magnitude
        insert(30, 44.5, 11.5, 4.0, 20.0); // older than one day
        insert(1, 45.0, 12.0, 4.0, 300.0); // farther than 100 km
        QuakeMapFragment map = openMap();
        assertEquals(2, markers(map, "blue").size());
        assertEquals(2, markers(map, null).size());
        Marker label = labelAt(map, 43.0);
        // The label title joins town, province and country, and the snippet holds the HTML detail
        // lines.
        assertEquals("Paese PG IT", label.getTitle());
        assertTrue(label.getSnippet().contains("<i>Magnitudo</i>: 5.0<br/><i>Profondit\u00e0</i>: 9.0km"));

        map.map.clickMarker(label);
        // 1.118 * 5.0 - 0.893 = 4.697: intensities 4, 3, 2 at table entries 6, 16, 26
        double[] km = {5, 16, 36};
        assertEquals(3, map.map.getCircles().size());
        for (int i = 0; i < 3; i++) {
            assertEquals(km[i] * 1000, map.map.getCircles().get(i).getRadius(), 1e-6);
            assertEquals(6 - 2 * i, map.map.getCircles().get(i).getStrokeWidth(), 0f);
        }
        // A 5000 m offset divided by the earth radius of 6378137 m is 0.000784 rad, or 0.0449
        // degrees. Dividing by cos 43 (0.731) gives about 0.0614 degrees of longitude, putting the
        // number near 12.561E.
        assertEquals(12.5 + 5000 / 6378137.0 * 180 / Math.PI / Math.cos(Math.toRadians(43)),
                markers(map, "red").get(0).getPosition().longitude, 1e-4); // number on the ring's east edge
        assertEquals(3, markers(map, "blue").size()); // plus the enlarged selection
        assertTrue(label.isInfoWindowShown());
        // Tapping the info window must start the details screen for the tapped quake's row id.
        map.map.clickInfoWindow(label);
        Intent details = shadowOf(map.getActivity()).getNextStartedActivity();
        assertEquals(DatiTerremoto.class.getName(), details.getComponent().getClassName());
        assertEquals(strong, details.getLongExtra("eventid", -1));

        // The weak quake's row id is passed as an int.
        map.focusQuake(42.0f, 13.5f, (int) weak);
        TestSupport.waitFor(() -> true);
        // Focusing centres the camera at zoom 11 and opens that quake's label.
        assertEquals(new LatLng(42.0f, 13.5f), map.map.getCameraPosition().target);
        assertEquals(11f, map.map.getCameraPosition().zoom, 0f);
        assertTrue(labelAt(map, 42.0).isInfoWindowShown());
        assertEquals(8000, map.map.getCircles().get(0).getRadius(), 1e-6); // M 3.4: 2.908, intensity 2 only
        // An id with no row behind it must raise the ZoomFailed dialog instead of moving the map.
        map.focusQuake(40.0f, 15.0f, 9999);
        assertEquals(context.getString(R.string.ZoomFailed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Opens the settings dialog from its icon, toggles each listed button (toggling a radio button
     * checks it), then confirms with the positive button.
     */
    private static void settings(QuakeMapFragment map, int... toggles) {
        map.getView().findViewById(R.id.settingsIc).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int id : toggles)
            ((CompoundButton) dialog.findViewById(id)).toggle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void settingsDialogTurnsLayersOnAndOff() {
        // Only latitude is set here; the test checks that a home marker exists, not where it is.
        Terremoti.lastLocation = new Location("");
        Terremoti.lastLocation.setLatitude(43.1);
        insert(2, 43.0, 12.5, 4.0, null);
        QuakeMapFragment map = openMap();
        assertEquals(1, markers(map, "home").size());

        // These toggles switch to terrain and turn on the fault, HD fault, image overlay and
        // sequence layers, plus auto refresh. The home and location boxes flip the other way.
        settings(map, R.id.terrainTypeRadioButton, R.id.faultCheckBox, R.id.faultHdCheckBox, R.id.imageOverlayCheckBox,
                R.id.showSequenceCheckBox, R.id.autoRefreshCheckBox, R.id.checkBoxHome, R.id.checkBoxLocation);
        // 5 lines of italy and 4 of italyhd, the 4 zones of italy4, one sequence number
        TestSupport.waitFor(() -> map.map.getPolylines().size() == 9 && map.map.getPolygons().size() == 4
                && markers(map, "sequence").size() == 1 && markers(map, "home").isEmpty());
        // The map style is stored by its label, here "Rilievo" for terrain.
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.map.getMapType());
        assertEquals("Rilievo", prefs.getString(context.getString(R.string.prefMapStyle), null));
        assertTrue(prefs.getBoolean(context.getString(R.string.prefFaultsShown), false));
        // Starting transparency is 127/255; moving the seek bar to 255 must make the overlay fully
        // opaque.
        assertEquals(127 / 255f, map.map.getGroundOverlays().get(0).getTransparency(), 1e-6);
        map.transparencySeekBar.setProgress(255);
        TestSupport.waitFor(() -> true);
        assertEquals(0f, map.map.getGroundOverlays().get(0).getTransparency(), 0f);
        // Each button must be visible, and clicking it must show a new dialog rather than leave
        // the previous one on top.
        for (View button : new View[] {map.legendButton, map.detailsButton}) {
            assertEquals(View.VISIBLE, button.getVisibility());
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            button.performClick(); // the legend, the age colours' details
            assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        }
        // Turning on the location box must ask for the fine location permission.
        assertEquals("android.permission.ACCESS_FINE_LOCATION",
                shadowOf(map.getActivity()).getLastRequestedPermission().requestedPermissions[0]);

        // Toggling the four layer boxes again turns them off, and the day radio button picks the
        // day colouring.
        settings(map, R.id.faultCheckBox, R.id.faultHdCheckBox, R.id.imageOverlayCheckBox, R.id.showSequenceCheckBox,
                R.id.dayRadioButton);
        TestSupport.waitFor(() -> map.pendingTasks == 0 && markers(map, "sequence").isEmpty()
                && map.map.getPolylines().size() + map.map.getPolygons().size() + map.map.getGroundOverlays().size() == 0);
        // Day colouring is stored as 2 and uses the cyan icon. The transparency bar hides once no
        // overlay is shown.
        assertEquals(2, prefs.getInt(context.getString(R.string.viewSetting), 0));
        assertSame(map.cyanIcon, map.currentIcon);
        assertEquals(View.GONE, map.transparencySeekBar.getVisibility());
    }

    private static String fill(Marker marker) {
        // Returns the text FillCanvas appended while the marker's icon bitmap was drawn.
        return shadowOf(marker.getIcon().getBitmap()).getDescription();
    }

    @Test
    public void markerIconsClampMagnitudeAndColourByAge() {
        // "0" removes the magnitude filter, and the 30-day window keeps the 10-day-old quake.
        prefs.edit().putString(context.getString(R.string.prefMinMagForList), "0")
                .putString(context.getString(R.string.prefNumOfDays), "days30").commit();
        long first = insert(240, 41.0, 14.0, 3.0, null); // 10 days old
        long second = insert(84, 42.0, 13.0, 0.2, null);  // 3.5 days old
        insert(2, 43.0, 12.0, 12.0, null);
        insert(-1, 40.0, 15.0, 3.0, null);  // an hour ahead of the clock
        ContentValues rowId = new ContentValues();
        rowId.put("_id", first + 10000); // the markers of both rows stay apart, and a reload clears them all
        // The update gives the second row a row id larger than the first's by 10000.
        context.getContentResolver().update(TerremotiProvider.TERREMOTI_URI, rowId, "_id=" + second, null);
        QuakeMapFragment map = openMap();
        List<Marker> circles = markers(map, "blue"); // oldest first
        // magnitude bitmaps: entry 9 (side 23 px) for M 12, entry 0 (side 5 px) for M 0.2
        assertEquals(23, circles.get(2).getIcon().getBitmap().getWidth());
        assertEquals(5, circles.get(1).getIcon().getBitmap().getWidth());

        // The first tap puts the M 3.0 quake's rings on the map. The second tap must remove them
        // without drawing any of its own.
        map.map.clickMarker(labelAt(map, 41.0));
        map.map.clickMarker(labelAt(map, 42.0)); // 1.118 * 0.2 - 0.893 < 2: no rings, the earlier go
        TestSupport.waitFor(() -> true);
        assertEquals(0, map.map.getCircles().size() + markers(map, "red").size());

        // With auto refresh on, reloadAll must redraw all four markers from scratch.
        prefs.edit().putBoolean(context.getString(R.string.autoRefreshSettings), true).commit();
        map.reloadAll();
        TestSupport.waitFor(() -> map.pendingTasks == 0 && markers(map, "blue").size() == 4);
        circles = markers(map, "blue");
        // By age, the 10-day, 3.5-day, 2-hour and future quakes are filled ff808080, ff00ff00,
        // ffff0000 and ffff0000. A quake ahead of the clock gets the newest colour.
        String[] colours = {"ff808080", "ff00ff00", "ffff0000", "ffff0000"};
        for (int i = 0; i < 4; i++)
            assertTrue(fill(circles.get(i)).contains("fill " + colours[i]));
    }

    @Test
    public void mapFitsItalyLimitsRowsAndShowsProgress() {
        // 105 rows, 0.2 hours apart, at latitudes 38.0 to 43.2 on the 13E meridian. Nothing
        // filters them out, because setUp cleared the preferences.
        for (int i = 0; i < 105; i++)
            insert(1 + i * 0.2, 38.0 + i * 0.05, 13.0, 3.0, null);
        QuakeMapFragment map = openMap();
        // With default preferences the map shows only 100 of the 105 quakes.
        TestSupport.waitFor(() -> markers(map, "blue").size() == 100);
        LatLngBounds seen = map.map.getProjection().getVisibleRegion().latLngBounds;
        // The view must contain the whole Italy box of 36 to 47.1N and 6.62 to 18.52E and fit it
        // within 0.01 degrees on at least one axis. The other axis gets slack from the view's
        // shape.
        assertTrue(seen.contains(new LatLng(36.0, 6.62)) && seen.contains(new LatLng(47.1, 18.52)));
        assertTrue(Math.abs(seen.southwest.latitude - 36.0) + Math.abs(seen.northeast.latitude - 47.1) < 0.01
                || Math.abs(seen.southwest.longitude - 6.62) + Math.abs(seen.northeast.longitude - 18.52) < 0.01);
        // Measuring makes the scale bar compute its label, which is read from its private field.
        map.scaleBar.measure(0, 0);
        assertEquals("200km", ReflectionHelpers.getField(map.scaleBar, "label"));

        // With the limit off, reloadAll must show the progress bar while loading, all 105 markers
        // when done, and then hide the bar.
        prefs.edit().putBoolean(context.getString(R.string.prefLimitEventsOnMap), false).commit();
        map.reloadAll();
        View progress = ((Terremoti) map.getActivity()).progressBar;
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.waitFor(() -> map.pendingTasks == 0 && markers(map, "blue").size() == 105);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void faultBlocksParseUpToAShortOne() {
        // A fragment that was never attached is enough, because parseCoordinates is called
        // directly by reflection.
        QuakeMapFragment map = new QuakeMapFragment();
        // Lines are longitude,latitude with an optional third value. The first block gives two
        // points, the second is empty, and the third has no closing tag and is left out of the
        // result.
        String text = "<coordinates>\n12.5,43.0,0\n13.5,42.0\n</coordinates>\n<coordinates>\n</coordinates>\n"
                + "<coordinates>\n14.0,41.0\n";
        List<?> blocks = ReflectionHelpers.callInstanceMethod(map, "parseCoordinates",
                ClassParameter.from(Scanner.class, new Scanner(text)));
        // The file order lon,lat becomes LatLng(lat, lon), built from floats.
        assertEquals(List.of(List.of(new LatLng(43.0f, 12.5f), new LatLng(42.0f, 13.5f)), List.of()), blocks);
        // Input that starts with a coordinate line instead of a block start yields no blocks at
        // all.
        blocks = ReflectionHelpers.callInstanceMethod(map, "parseCoordinates",
                ClassParameter.from(Scanner.class, new Scanner("12.5,43.0\n<coordinates>\n14.0,41.0\n</coordinates>\n")));
        assertTrue(blocks.isEmpty()); // no block start where one should be: nothing is read
    }
}
