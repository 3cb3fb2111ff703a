/*
 * Tests the preference screen on its own and with a running main activity behind it. Stored values
 * must show as summaries. choose applies list picks through each preference's change listener
 * before storing them, and filter changes must reach the list and the map. Further tests cover
 * enabling of the distance and notification entries by home location and switches across pause and
 * resume, and the notification channel entries. The last test covers how the home picker, the map
 * style and the marker limit reach the map. setUp clears the preferences and the static instance
 * and location, so no test starts with a main screen or a home location.
 */
package com.synerex.terremotiitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.synerex.terremotiitalia.database.TerremotiProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Terremoti.instance = null;
        Terremoti.lastLocation = null;
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().clear().commit();
    }

    private String key(int id) {
        // Preference keys are string resources, so each lookup goes through the context.
        return context.getString(id);
    }

    private static Preference find(SettingsActivity settings, String key) {
        return settings.findPreference(key);
    }

    /** Picks a list value as the list's dialog does: listener first, then the stored value. */
    private static void choose(SettingsActivity settings, int key, String value) {
        ListPreference list = (ListPreference) settings.findPreference(settings.getString(key));
        // A rejected change is not stored, matching how the list dialog treats a listener that
        // returns false.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    private void insertQuake(long id, double hoursAgo, double magnitude) {
        ContentValues values = new ContentValues();
        // Every quake sits at 42N 13E with no distance stored. Its town is "Town" plus the id, so
        // titles() can pick out these markers.
        values.put(TerremotiProvider.EVENTID, id);
        values.put(TerremotiProvider.DATE, System.currentTimeMillis() - (long) (hoursAgo * 3600000L));
        values.put(TerremotiProvider.LATITUDE, 42.0);
        values.put(TerremotiProvider.LONGITUDE, 13.0);
        values.put(TerremotiProvider.DEEP, 10.0);
        values.put(TerremotiProvider.MAGNITUDE, magnitude);
        values.put(TerremotiProvider.TOWN, "Town" + id);
        values.put(TerremotiProvider.PROVINCE, "AQ");
        values.put(TerremotiProvider.COUNTRY, "IT");
        context.getContentResolver().insert(TerremotiProvider.TERREMOTI_URI, values);
    }

    private static Terremoti startMain() {
        // Waits only for the map, so callers wait for their own row counts.
        Terremoti main = Robolectric.buildActivity(Terremoti.class, TestSupport.launcherIntent()).setup().get();
        TestSupport.waitFor(() -> main.pagerAdapter.mapFragment != null && main.pagerAdapter.mapFragment.map != null);
        return main;
    }

    @Test
    public void screenShowsStoredValuesAndFilterReachesListAndMap() {
        // Minimum "6" is M 3.0, with a 7-day window. The M 2.0 quake is out, and the 3.5, 4.5 and
        // 5-day-old 4.0 quakes are in, so the list has 3 rows.
        prefs.edit().putString(key(R.string.prefMinMagForList), "6")
                .putString(key(R.string.prefNumOfDays), "days7")
                .putString(key(R.string.prefMapStyle), "Rilievo")
                .putString(key(R.string.prefQuakeDistanceReference), "Via Roma 1, L'Aquila").commit();
        insertQuake(1, 1, 2.0);
        insertQuake(2, 2, 3.5);
        insertQuake(3, 3, 4.5);
        insertQuake(4, 24 * 5, 4.0);
        Terremoti main = startMain();
        TestSupport.waitFor(() -> main.pagerAdapter.listFragment.getListAdapter().getCount() == 3);

        shadowOf(main).clickMenuItem(R.id.main_settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The settings screen is built from the intent that the main menu started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // The magnitude summary shows the magnitude, 3.0, while the days summary shows the raw
        // stored value.
        assertEquals("3.0", find(settings, key(R.string.prefMinMagForList)).getSummary());
        assertEquals("days7", find(settings, key(R.string.prefNumOfDays)).getSummary());
        assertEquals("Rilievo", find(settings, key(R.string.prefMapStyle)).getSummary());
        assertEquals("Via Roma 1, L'Aquila", find(settings, key(R.string.prefQuakeDistanceReference)).getSummary());
        ListPreference minMagnitude = (ListPreference) find(settings, key(R.string.prefMinMagForList));
        // Entry values are twice the magnitude: value "16" is labelled 8.0.
        assertEquals(17, minMagnitude.getEntries().length);
        assertEquals("8.0", minMagnitude.getEntries()[16]);
        assertEquals("16", minMagnitude.getEntryValues()[16]);

        // "8" raises the minimum to M 4.0, leaving the 4.5 and 4.0 quakes. The 1-day window then
        // drops the 5-day-old 4.0, so only Town3 is left in the list and on the map.
        choose(settings, R.string.prefMinMagForList, "8");
        assertEquals("4.0", minMagnitude.getSummary());
        TestSupport.waitFor(() -> main.pagerAdapter.listFragment.getListAdapter().getCount() == 2);
        choose(settings, R.string.prefNumOfDays, "days1");
        TestSupport.waitFor(() -> main.pagerAdapter.listFragment.getListAdapter().getCount() == 1);
        TestSupport.waitFor(() -> titles(main.pagerAdapter.mapFragment.map).equals("Town3 AQ IT;"));
    }

    private static int count(GoogleMap map) {
        // Each title ends with a semicolon, so split yields one element per title.
        return titles(map).split(";").length;
    }

    private static String titles(GoogleMap map) {
        // Titles are joined in the map's marker order, and only those starting with "Town" count.
        StringBuilder titles = new StringBuilder();
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle() != null && marker.getTitle().startsWith("Town")) {
                titles.append(marker.getTitle()).append(';');
            }
        }
        return titles.toString();
    }

    @Test
    public void notificationGroupsFollowTheirSwitchesAndTheHomeLocation() {
        // Both notifications are on and the first notification's distance is stored as km50 before
        // the screen opens.
        prefs.edit().putBoolean(key(R.string.prefGCM), true).putBoolean(key(R.string.prefSecondNotification), true)
                .putString(key(R.string.prefDistanceNotificationRef), "km50").commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        String[] distanceEntries = {key(R.string.prefDistanceFilter), key(R.string.prefDistanceNotificationRef),
                key(R.string.prefDistanceNotificationRef2nd)};
        // With no known location, all three distance entries are disabled and show the unknown
        // text as summary.
        for (String distance : distanceEntries) {
            assertFalse(distance, find(settings, distance).isEnabled());
            assertEquals(key(R.string.unknown), find(settings, distance).getSummary());
        }
        assertTrue(find(settings, key(R.string.prefMinMagnitudeNotification)).isEnabled());
        assertTrue(find(settings, key(R.string.prefMinMagForNotification2nd)).isEnabled());

        Terremoti.lastLocation = new Location("");
        // Pausing and resuming makes the screen re-read the location set just above. The entries
        // are then enabled and show the stored value.
        controller.pause().resume();
        for (String distance : distanceEntries) {
            assertTrue(distance, find(settings, distance).isEnabled());
        }
        assertEquals("km50", find(settings, key(R.string.prefDistanceNotificationRef)).getSummary());

        String[] notificationGroup = {key(R.string.prefMinMagnitudeNotification), key(R.string.prefDistanceNotificationRef),
                key(R.string.prefSecondNotification), key(R.string.prefMinMagForNotification2nd),
                key(R.string.prefDistanceNotificationRef2nd)};
        Preference notifications = find(settings, key(R.string.prefGCM));
        // The listener is called first and the box is unchecked after, mimicking a tap; the whole
        // notification group must turn off.
        notifications.getOnPreferenceChangeListener().onPreferenceChange(notifications, false);
        ((CheckBoxPreference) notifications).setChecked(false);
        for (String entry : notificationGroup) {
            assertFalse(entry, find(settings, entry).isEnabled());
        }
        // Still off after coming back to the screen, though the second notification stays checked.
        controller.pause().resume();
        for (String entry : notificationGroup) {
            assertFalse(entry, find(settings, entry).isEnabled());
        }
        // Only the listener is called here, and the group must be enabled again without the box
        // being rechecked.
        notifications.getOnPreferenceChangeListener().onPreferenceChange(notifications, true);
        for (String entry : notificationGroup) {
            assertTrue(entry, find(settings, entry).isEnabled());
        }
        Preference second = find(settings, key(R.string.prefSecondNotification));
        // Turning off the second notification disables its two entries and leaves the first
        // notification's entries enabled.
        second.getOnPreferenceChangeListener().onPreferenceChange(second, false);
        assertFalse(find(settings, key(R.string.prefMinMagForNotification2nd)).isEnabled());
        assertFalse(find(settings, key(R.string.prefDistanceNotificationRef2nd)).isEnabled());
        assertTrue(find(settings, key(R.string.prefMinMagnitudeNotification)).isEnabled());
    }

    @Test
    public void fromApi26TheChannelReplacesTheInAppSoundChoices() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // After resume, the in-app vibration, ringtone and light entries are absent and the
        // channel entry is present.
        controller.pause().resume();
        assertNull(find(settings, key(R.string.prefNotifyVibration)));
        assertNull(find(settings, key(R.string.prefNotificationRingtone)));
        assertNull(find(settings, key(R.string.prefNotifyLight)));
        Preference channel = find(settings, key(R.string.prefCreateNotificationChannel));
        assertNotNull(channel);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNull(manager.getNotificationChannel("TerremotiNewsId"));
        // Before the click there is no channel. The click must create it with default importance.
        channel.getOnPreferenceClickListener().onPreferenceClick(channel);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("TerremotiNewsId").getImportance());

        // The share-log entry shows the channel id as summary, and its dialog message starts with
        // the channel and its number.
        Preference info = find(settings, key(R.string.prefShareLog));
        assertEquals("TerremotiNewsId", info.getSummary());
        choose(settings, R.string.prefMapStyle, "Satellite"); // no main screen behind it
        assertEquals("Satellite", find(settings, key(R.string.prefMapStyle)).getSummary());
        info.getOnPreferenceClickListener().onPreferenceClick(info);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("Canale notifiche: TerremotiNewsId (1)"));

        // A channel the user has turned off clears the stored news id.
        manager.deleteNotificationChannel("TerremotiNewsId");
        // The channel is recreated with importance none, and a news id is stored under the
        // channel's name.
        manager.createNotificationChannel(new NotificationChannel("TerremotiNewsId", "x", NotificationManager.IMPORTANCE_NONE));
        prefs.edit().putInt("TerremotiNewsId", 3).commit();
        // The click must then remove the stored news id.
        channel.getOnPreferenceClickListener().onPreferenceClick(channel);
        assertFalse(prefs.contains("TerremotiNewsId"));

        Preference battery = find(settings, key(R.string.prefBatteryOptimization));
        // The battery entry must open the system's battery optimization settings.
        battery.getOnPreferenceClickListener().onPreferenceClick(battery);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void homeResultMapStyleAndLimitReachTheMap() {
        // 101 quakes at M 3.0, 0.1 hours apart. The map limit shows 100 of them at first.
        for (int i = 1; i <= 101; i++) {
            insertQuake(i, i / 10.0, 3.0);
        }
        Terremoti main = startMain();
        TestSupport.waitFor(() -> count(main.pagerAdapter.mapFragment.map) == 100);
        // This settings screen is built without the main menu's intent, while the main activity
        // stays running.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference home = find(settings, key(R.string.prefQuakeDistanceReference));
        // Clicking the home entry must start MapHomeActivity for a pick.
        home.getOnPreferenceClickListener().onPreferenceClick(home);
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.synerex.terremotiitalia.utilities.MapHomeActivity", pick.getComponent().getClassName());

        // What MapHomeActivity leaves behind when a place is picked.
        Terremoti.lastLocation = new Location("");
        Terremoti.lastLocation.setLatitude(42.35);
        Terremoti.lastLocation.setLongitude(13.4);
        // An OK result with no data must put a home marker on the main map. Its latitude is
        // compared with the double 42.35 as stored above.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> true);
        boolean homeShown = false;
        for (Marker marker : main.pagerAdapter.mapFragment.map.getMarkers()) {
            homeShown |= "home".equals(marker.getTitle()) && marker.getPosition().latitude == 42.35;
        }
        assertTrue(homeShown);

        // The "Ibrida" style must switch the running map to the hybrid type and become the
        // summary.
        choose(settings, R.string.prefMapStyle, "Ibrida");
        TestSupport.waitFor(() -> true);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, main.pagerAdapter.mapFragment.map.getMapType());
        assertEquals("Ibrida", find(settings, key(R.string.prefMapStyle)).getSummary());

        CheckBoxPreference limit = (CheckBoxPreference) find(settings, key(R.string.prefLimitEventsOnMap));
        // The listener must accept the change. Once the box is unchecked, all 101 quakes must
        // appear on the map.
        assertTrue(limit.getOnPreferenceChangeListener().onPreferenceChange(limit, false));
        limit.setChecked(false);
        TestSupport.waitFor(() -> count(main.pagerAdapter.mapFragment.map) == 101);
    }
}
