/*
 * Drives the text widget provider end to end. Rows go into the current-quakes table through the
 * content provider, a widget is bound to the provider with a minimum width, and broadcasts are
 * delivered by hand to the manifest receivers they resolve to. The views the shadow manager holds
 * for the widget are then read back. The PartialUpdates shadow makes partial updates land on that
 * same view, which the resize test needs. The cases cover the newest row being shown, a refresh
 * started from the app's menu against a local feed server, the no-data text, day labels around
 * midnight, and columns hidden by width.
 */
package com.synerex.terremotiitalia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.synerex.terremotiitalia.R;
import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.TestSupport;
import com.synerex.terremotiitalia.database.TerremotiProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import stubs.QuakeServer;
import util.DateFormats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTextTest.PartialUpdates.class)
public class WidgetTextTest {
    /** The host's part of a partial update, which this one leaves out: the actions go onto the shown view. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplies onto the view the shadow already holds, so only the actions carried by the
            // partial update change it and the rest of the last full update stays.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * Both fields come from the Robolectric application, so the broadcasts, the provider rows and
     * the widget views all share one context.
     */
    final Context context = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    /** A row of the current-quakes table, as the feed stores it. */
    static void insert(Context context, long millis, double lat, double lon, double magnitude, double distance, int population) {
        ContentValues v = new ContentValues();
        // EventId is the time in whole seconds, e.g. 1700000000123 ms gives 1700000000, so rows
        // inserted at different seconds get distinct ids.
        v.put("EventId", millis / 1000);
        v.put("date_time", millis);
        v.put("latitude", lat);
        v.put("longitude", lon);
        v.put("magnitude", magnitude);
        v.put("country", "Italia");
        v.put("province", "AQ");
        v.put("town", "L'Aquila");
        v.put("distance", distance);
        v.put("pop20km", population);
        context.getContentResolver().insert(TerremotiProvider.TERREMOTI_URI, v);
    }

    /** A widget of this provider placed by the launcher, this wide. */
    static int place(AppWidgetManager manager, Class<?> provider, int id, int widthDp) {
        // Binding registers the id under the provider's component, so getViewFor and the update
        // broadcasts for that provider can find the widget.
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(RuntimeEnvironment.getApplication(), provider));
        Bundle options = new Bundle();
        // The provider reads the minimum width from these options to choose which columns to show
        // (see the resize test).
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        manager.updateAppWidgetOptions(id, options);
        return id;
    }

    /**
     * Delivers a broadcast as Android does, only to the manifest receivers it resolves to (this host
     * also hands an explicit broadcast to every other receiver whose filter takes its action).
     */
    static void send(Context context, Intent intent) {
        java.util.List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // An intent that resolves to no receiver fails here instead of passing with nothing
        // delivered.
        assertFalse(receivers.isEmpty());
        try {
            for (ResolveInfo info : receivers)
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(context, new Intent(intent));
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a receiver class without a no-argument constructor,
            // become test failures.
            throw new AssertionError(e);
        }
        // Work the receivers post to the main looper runs before the caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's update broadcast to one provider. */
    static void update(Context context, Class<?> provider, int id) {
        // Explicit component plus a one-element id array, the form a launcher's update takes.
        send(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(context, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    }

    private TextView text(int widget, int id) {
        // Looks the view up in the widget's current view tree, so each call sees the latest
        // update.
        return shadowOf(manager).getViewFor(widget).findViewById(id);
    }

    private String shown(int widget, int id) {
        return text(widget, id).getText().toString();
    }

    @Test
    public void refreshBroadcastShowsNewestQuake() {
        long now = System.currentTimeMillis();
        // The older row is five hours earlier with a lower magnitude, so the newer row must win on
        // time alone.
        insert(context, now - 5 * 3600000L, 45.0, 10.0, 2.1, 300, 10);
        insert(context, now, 42.35, 13.4, 4.6, 49.8, 70000);
        int id = place(manager, WidgetText.class, 1, 250);

        send(context, new Intent("com.synerex.terremotiitalia.ACTION_REFRESH_EARTHQUAKE_WIDGET"));

        // 4.6 is shown with one decimal and coloured orange (255, 128, 0).
        assertEquals("4.6", shown(id, R.id.text_magnitude));
        assertEquals(Color.rgb(255, 128, 0), text(id, R.id.text_magnitude).getCurrentTextColor());
        // A quake from today is labelled "Oggi" and followed by the time in
        // DateFormats.timeFormat.
        assertEquals("Oggi " + DateFormats.timeFormat.format(new Date(now)), shown(id, R.id.date) + " " + shown(id, R.id.time));
        // The view with id depth shows the nearby population (70000), and 49.8 km is shown as
        // "d.49km": the fraction is dropped, not rounded.
        assertEquals("L'Aquila AQ Italia 70000 d.49km", shown(id, R.id.location) + " " + shown(id, R.id.depth) + " " + shown(id, R.id.distance));
        assertEquals(Color.rgb(255, 128, 0), text(id, R.id.distance).getCurrentTextColor());
    }

    @Test
    public void menuRefreshUpdatesPlacedWidgetThroughFeedBroadcast() throws Exception {
        int id = place(manager, WidgetText.class, 5, 250);
        // this host hands each widget update to the other providers too: the map ones, past their
        // first work and with no saved map, leave it alone
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.widget1_enabled), false)
                .putBoolean(context.getString(R.string.widget2_enabled), false).commit();
        Arrays.fill(UpdateWidgetListenableWorker.widgetBitmaps, null);
        // The feed holds two quakes; 601 is the one the widget must end up showing.
        QuakeServer server = TestSupport.server(Arrays.asList(TestSupport.line(601, 0.5, 42.0, 13.0, 4.4, "Visso", "MC", 1000),
                TestSupport.line(600, 2, 43.0, 12.0, 2.0, "Assisi", "PG", 1000)));
        try {
            Terremoti main = Robolectric.buildActivity(Terremoti.class, TestSupport.launcherIntent()).setup().get();
            shadowOf(main).clickMenuItem(R.id.main_refresh);
            // The refresh finishes off the test thread, so the check is polled until the view
            // exists and shows 4.4.
            TestSupport.waitFor(() -> shadowOf(manager).getViewFor(id) != null && "4.4".equals(shown(id, R.id.text_magnitude)));
            // The location is built from the feed's own town, province and country fields.
            assertEquals("Visso MC IT", shown(id, R.id.location));
        } finally {
            server.stop();
        }
    }

    @Test
    public void noDataThenDayLabelsAroundMidnight() {
        int id = place(manager, WidgetText.class, 2, 250);
        // With the table empty the magnitude field shows the widget_no_data string instead of a
        // number.
        update(context, WidgetText.class, id);
        assertEquals(context.getString(R.string.widget_no_data), shown(id, R.id.text_magnitude));

        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long start = midnight.getTimeInMillis();
        // 36 hours before today's midnight is noon two days ago, older than yesterday, so the full
        // date is shown instead of a day word.
        long twoDaysAgo = start - 36 * 3600000L;
        // Each row's magnitude and distance also select the colours: 6.2 gives red, 2.5 yellow,
        // 3.5 (255, 192, 0); distance 0 shows "d. nd" in white, 120 km is yellow and 151 km white.
        Object[][] rows = { // time, magnitude, distance, shown day, distance text, magnitude colour, distance colour
                {twoDaysAgo, 6.2, 0.0, DateFormats.dateFormat.format(new Date(twoDaysAgo)), "d. nd", Color.RED, Color.WHITE},
                {start - 1000, 2.5, 120.0, "Ieri", "d.120km", Color.YELLOW, Color.YELLOW},
                {start + 1000, 3.5, 151.0, "Oggi", "d.151km", Color.rgb(255, 192, 0), Color.WHITE}};
        for (Object[] r : rows) {
            // The table is emptied first, so the single inserted row is the newest one the widget
            // can show.
            context.getContentResolver().delete(TerremotiProvider.TERREMOTI_URI, null, null);
            insert(context, (Long) r[0], 42.0, 13.0, (Double) r[1], (Double) r[2], 5);
            update(context, WidgetText.class, id);
            // One second before midnight must read "Ieri" and one second after must read "Oggi".
            assertEquals(r[3] + " " + DateFormats.timeFormat.format(new Date((Long) r[0])) + " " + r[4],
                    shown(id, R.id.date) + " " + shown(id, R.id.time) + " " + shown(id, R.id.distance));
            assertEquals(r[5], text(id, R.id.text_magnitude).getCurrentTextColor());
            assertEquals(r[6], text(id, R.id.distance).getCurrentTextColor());
        }
    }

    @Test
    public void resizeHidesColumnsByWidth() {
        insert(context, System.currentTimeMillis(), 42.35, 13.4, 4.6, 49.8, 70000);
        // Android rebuilds a widget from its last full update, so a resize must not replace that.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int id = place(manager, WidgetText.class, 4, 250);
        update(context, WidgetText.class, id);
        // Each case gives a width and the expected visibility of update_tv and text: at 110 both
        // are hidden, at 180 only update_tv shows, and from 181 both show.
        int[][] cases = {{110, View.INVISIBLE, View.INVISIBLE}, {180, View.VISIBLE, View.INVISIBLE}, {181, View.VISIBLE, View.VISIBLE}};
        for (int[] c : cases) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, c[0]);
            // The new width is stored first, since the provider reads the options back when
            // handling the broadcast.
            manager.updateAppWidgetOptions(id, options);
            // What the system sends the provider once the launcher has resized the widget.
            send(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(context, WidgetText.class))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
            View view = shadowOf(manager).getViewFor(id);
            assertEquals(c[1], view.findViewById(R.id.update_tv).getVisibility());
            assertEquals(c[2], view.findViewById(R.id.text).getVisibility());
            // The magnitude set by the earlier full update must survive each resize.
            assertEquals("4.6", shown(id, R.id.text_magnitude));
        }
    }
}
