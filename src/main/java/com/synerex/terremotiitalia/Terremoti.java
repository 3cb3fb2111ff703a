/*
 * Main screen of the app, built around a two-page pager that shows the quake list and the map.
 * onCreate restores the saved home location from default preferences, creates the notification
 * channel on API 26+, prunes old stored quakes and recomputes distances. The menu starts a feed
 * refresh, opens the historical search, toggles between current and history data, or opens
 * settings. The historical search dialog stores its criteria in preferences, switches to HISTORY
 * mode and starts the search. The static instance lets other screens read viewMode, which is how
 * mdcFacebookActivity picks the current or history table. refreshFragment re-queries whichever
 * pages are attached, always on the UI thread.
 */
package com.synerex.terremotiitalia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessaging;

import app.quake.QuakeEvent;
import notifications.NotificationChannelHelper;
import quakes.feed.EarthquakeFeed;

/**
 * Main screen: the events list (page 0) and the map (page 1) in a pager, a progress bar, a message
 * line and the menu with refresh, historical search, current/history view and settings.
 */
public class Terremoti extends AppCompatActivity {
    /**
     * CURRENT selects the current-quakes table and HISTORY the historical one, as the share
     * activity shows when it picks a provider URI.
     */
    public enum ViewMode { CURRENT, HISTORY }

    /**
     * Set in onCreate and cleared in onDestroy. Other screens read it to learn the view mode, so
     * null means no main screen is alive.
     */
    public static Terremoti instance = null;
    // The saved home location, or the device's once read; distances are measured from it.
    public static Location lastLocation = null;

    public LocationManager apiClient = null;
    public ViewMode viewMode = ViewMode.CURRENT;
    public PagerAdapter pagerAdapter = null;
    public ViewPager viewPager = null;
    public View progressBar = null;
    public boolean historyEmpty = true;
    /**
     * One instance per activity, never replaced. Only the selection value changes.
     */
    public final AlarmHelper alarmHelper = new AlarmHelper();

    /** Holds the two pages; each fragment also registers itself here when (re)created. */
    public static class PagerAdapter extends FragmentPagerAdapter {
        public EventListFragment listFragment = null;
        public QuakeMapFragment mapFragment = null;

        PagerAdapter(FragmentManager manager) {
            // With this behavior only the page on screen is moved to the resumed state. The other
            // page stays started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the FragmentManager does not already hold
            // the page, so fragments restored after recreation are reused rather than rebuilt.
            return position == 0 ? new EventListFragment() : new QuakeMapFragment();
        }

        @Override
        public int getCount() {
            // Fixed at two. Position 0 is the list and any other position is the map.
            return 2;
        }
    }

    /** Remembers what the map last selected (2: a quake focused from the list or the details). */
    public static class AlarmHelper {
        public int selection = 0;

        public void select(int selection) {
            this.selection = selection;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the layout and pager are set up, so code reached during the rest of
        // creation can already find this activity.
        instance = this;
        setContentView(R.layout.terremoti);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        progressBar = findViewById(R.id.main_progress);
        viewPager = (ViewPager) findViewById(R.id.main_pager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        apiClient = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The home position is stored as integer microdegrees, so 42100000 reads back as 42.1. A
        // stored latitude of exactly 0 counts as no saved location, and lastLocation is then left
        // as it was.
        int latitude = prefs.getInt(getString(R.string.locationLatKey), 0);
        if (latitude != 0) {
            lastLocation = new Location("");
            lastLocation.setLatitude(latitude / 1E6);
            lastLocation.setLongitude(prefs.getInt(getString(R.string.locationLonKey), 0) / 1E6);
        }
        // Notification channels exist only from API 26 (O). Older devices skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationChannelHelper(this).createChannel(NotificationChannelHelper.NEWS_CHANNEL);
        }
        // Old rows are pruned first, so the background distance update that follows only works on
        // quakes that are kept.
        QuakeEvent.deleteOlderThan(this);
        QuakeEvent.updateDistancesInBackground(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both steps run on every resume, so colour and message changes made in settings or by a
        // push show up on return.
        SettingsActivity.loadColorListPref(this);
        showPendingMessage();
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared only if it still points here. A newer main activity created
        // before this one is destroyed keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.terremoti_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.main_refresh) {
            EarthquakeFeed.startUpdate(getApplication(), this);
        } else if (id == R.id.main_history_search) {
            showHistoryDialog();
        } else if (id == R.id.main_view_mode) {
            // After the flip, the pages re-query for the new mode, and the message line is
            // rewritten because it names the mode.
            viewMode = viewMode == ViewMode.CURRENT ? ViewMode.HISTORY : ViewMode.CURRENT;
            refreshFragment();
            showPendingMessage();
        } else if (id == R.id.main_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Unhandled ids go to the superclass, and its result is returned instead of true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Asks the range, magnitude and distance of a historical search, stores them and runs it. */
    void showHistoryDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final View view = getLayoutInflater().inflate(R.layout.history_dialog, null);
        final DatePicker start = (DatePicker) view.findViewById(R.id.main_history_start);
        final DatePicker end = (DatePicker) view.findViewById(R.id.main_history_end);
        final Spinner magnitude = (Spinner) view.findViewById(R.id.main_history_magnitude);
        final Spinner distance = (Spinner) view.findViewById(R.id.main_history_distance);
        // DatePicker months are zero-based, so the default 2012, 6, 1 shows 1 July 2012. The
        // stored months use the same zero-based form, because they come from getMonth.
        start.updateDate(prefs.getInt(getString(R.string.history_year_min), 2012),
                prefs.getInt(getString(R.string.history_month_min), 6), prefs.getInt(getString(R.string.history_day_min), 1));
        end.updateDate(prefs.getInt(getString(R.string.history_year_max), 2012),
                prefs.getInt(getString(R.string.history_month_max), 6), prefs.getInt(getString(R.string.history_day_max), 1));
        // Step i means magnitude 2.0 + 0.5 * i; distance step 5 means no distance limit.
        String[] magnitudes = new String[9];
        // The nine steps give 2.0, 2.5, … up to 6.0 at i = 8.
        for (int i = 0; i < magnitudes.length; i++) {
            magnitudes[i] = String.valueOf(2.0f + i * 0.5f);
        }
        int[] kms = getResources().getIntArray(R.array.distances);
        String[] distances = new String[kms.length];
        for (int i = 0; i < kms.length; i++) {
            // The entry at index 5 is labelled with the "anywhere" string instead of a km value,
            // whatever the resource array holds there.
            distances[i] = i == 5 ? getString(R.string.ovunque) : kms[i] + " km";
        }
        magnitude.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, magnitudes));
        // The stored value is the spinner index, not the magnitude. For example, index 2 means
        // 3.0.
        magnitude.setSelection(prefs.getInt(getString(R.string.history_min_level), 0));
        distance.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, distances));
        distance.setSelection(prefs.getInt(getString(R.string.history_distance), 5));
        // A distance filter needs a reference point, so the spinner is disabled without a home
        // location. Its stored selection is still saved on OK.
        distance.setEnabled(lastLocation != null);
        new AlertDialog.Builder(this).setTitle(R.string.main_menu_history).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the new criteria are stored before the
                        // search below starts.
                        prefs.edit()
                                .putInt(getString(R.string.history_year_min), start.getYear())
                                .putInt(getString(R.string.history_month_min), start.getMonth())
                                .putInt(getString(R.string.history_day_min), start.getDayOfMonth())
                                .putInt(getString(R.string.history_year_max), end.getYear())
                                .putInt(getString(R.string.history_month_max), end.getMonth())
                                .putInt(getString(R.string.history_day_max), end.getDayOfMonth())
                                .putInt(getString(R.string.history_min_level), magnitude.getSelectedItemPosition())
                                .putInt(getString(R.string.history_distance), distance.getSelectedItemPosition())
                                .commit();
                        // The mode is switched before refreshing, so the pages and the message
                        // line already reflect the historical table when the search begins.
                        viewMode = ViewMode.HISTORY;
                        refreshFragment();
                        showPendingMessage();
                        EarthquakeFeed.searchHistorical(Terremoti.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Reloads the list and the map from the provider; callable from any thread. */
    public void refreshFragment() {
        // runOnUiThread runs the task at once when called on the UI thread and posts it otherwise,
        // so background feed code can call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A page registers itself when created but may not be attached yet. Only attached
                // pages are reloaded, and the map only once its map object exists.
                if (pagerAdapter.listFragment != null && pagerAdapter.listFragment.isAdded()) {
                    pagerAdapter.listFragment.reloadList();
                }
                if (pagerAdapter.mapFragment != null && pagerAdapter.mapFragment.isAdded()
                        && pagerAdapter.mapFragment.map != null) {
                    pagerAdapter.mapFragment.reloadAll();
                }
            }
        });
    }

    /** Shows the view mode and the latest stored message (news or last update) on the message line. */
    public void showPendingMessage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored message, the line shows only the mode label followed by two spaces.
        String message = prefs.getString(getString(R.string.tiMessagesKey), "");
        ((TextView) findViewById(R.id.main_message)).setText(getString(viewMode == ViewMode.CURRENT
                ? R.string.main_view_current : R.string.main_view_history) + "  " + message);
    }

    /** Subscribes the news topic: news texts are stored even while notifications are off. */
    public static void subscribeToNews() {
        // Every install subscribes to the same "news" topic, so one push reaches all of them.
        FirebaseMessaging.getInstance().subscribeToTopic("news");
    }
}
