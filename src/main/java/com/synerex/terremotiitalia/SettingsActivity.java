/*
 * Presents the app's preference screen and keeps it in step with the stored settings and with the
 * live main screen. onCreate loads the preference hierarchy and a NotificationChannelHelper that
 * reports back through onNewsIdReset. onResume then rebinds every summary and change listener,
 * rebuilds the half-step magnitude lists, and enables, disables or removes notification options
 * depending on API level and on whether Terremoti.lastLocation is known. Change listeners update
 * summaries, sometimes commit the value themselves, and push refreshes to the list and map
 * fragments reached through the static Terremoti.instance. Static helpers expose a color-list
 * flag, a battery-settings shortcut and a plain-text dump of settings and device data.
 */
package com.synerex.terremotiitalia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

import java.util.Calendar;
import java.util.TimeZone;

import notifications.NewsIdListener;
import notifications.NotificationChannelHelper;
import util.DateFormats;

/**
 * The OnSharedPreferenceChangeListener callback below has an empty body, so every reaction to a
 * setting comes from the per-preference listeners bound in onResume.
 */
public class SettingsActivity extends PreferenceActivity 
	implements OnSharedPreferenceChangeListener, NewsIdListener {

  public static String pendingMessage = "";
	/**
	 * Cached copy of the color-list preference, filled only by loadColorListPref; it stays false
	 * until that method is called.
	 */
	public static boolean colorListEnabled = false;

	/**
	 * Stored as an index into the half-step magnitude list, not as a magnitude: index 4 means 4 ×
	 * 0.5 = 2.0, which the list summary shows when nothing is saved.
	 */
	public static String defaultMinMagnitude = "4";
	/**
	 * Fallback for the days list summary and the debug dump when no value is stored.
	 */
	public static String defaultMaxDays = "days3";

	/**
	 * Created in onCreate; checkNotificationChannel relies on it being set before any click can
	 * reach it.
	 */
	NotificationChannelHelper channelHelper = null;	
	
	/**
	 * Runs from the create-channel preference click. It creates the news channel only when
	 * DateFormats.getStatus() returns 2, the news slot in enabledChannels is on, and the device
	 * runs API 26 or later. In every other case it drops the stored news id instead.
	 */
	private void checkNotificationChannel() {
 		int status = DateFormats.getStatus();
		if (status == 2 && NotificationChannelHelper.enabledChannels[NotificationChannelHelper.NEWS_CHANNEL] == true
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelHelper.createChannel(NotificationChannelHelper.NEWS_CHANNEL);
		} else {
    	clearNewsId();
 		}
	}

  /**
   * Shared by checkNotificationChannel and the onNewsIdReset callback, so both paths clear the
   * same TerremotiNewsId entry.
   */
  private void clearNewsId() {
    DateFormats.clearPreference("TerremotiNewsId", getApplicationContext());
  }
  
  
  /**
   * Opens the system list of battery optimization exemptions. It is static so any component with a
   * Context can call it. The action exists only from API 23, which is why setupBatteryOptimization
   * removes the entry on older releases.
   */
  public static void openBatterySettings(Context context) {
    Intent intent = new Intent();
    intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    context.startActivity(intent);
  }

	/**
	 * Reads the color-list flag from the default preferences into the static field, giving false
	 * when the key is absent.
	 */
	public static void loadColorListPref(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		colorListEnabled = sharedPreferences.getBoolean(context.getString(R.string.prefColorList), false);
	}

	/**
	 * Builds a plain-text report: one line per known setting, read with the same defaults the
	 * screen uses where it has any, then the default time zone, the current time in
	 * DateFormats.dateFormat, and the Build fields. Missing keys print their default, e.g. an
	 * absent ringtone prints unset. Each getter must match the type stored under its key, since
	 * SharedPreferences throws ClassCastException on a mismatch.
	 */
	public static String buildDebugInfo(Context context, SharedPreferences sharedPreferences) {
    String info = "";
    
		info += "\nversion = " + context.getString(R.string.version);
		info += "\n PREF_QUAKE_DISTANCE_REFERENCE = "
				+ sharedPreferences.getString(context.getString(R.string.prefQuakeDistanceReference), context.getString(R.string.unknown));

    {
      // The reference latitude and longitude are read as ints, and print 0 when absent.
      info += "\n PREF_QUAKE_DISTANCE_REFERENCE_LAT = "
          + sharedPreferences.getInt(context.getString(R.string.prefQuakeDistanceReferenceLat), 0);
      info += "\n PREF_QUAKE_DISTANCE_REFERENCE_LNG = "
          + sharedPreferences.getInt(context.getString(R.string.prefQuakeDistanceReferenceLng), 0);
      // Magnitudes print as stored list indices, so the default 4 here stands for magnitude 2.0.
      info += "\n PREF_MIN_MAG_FOR_LIST2 = "
          + sharedPreferences.getString(context.getString(R.string.prefMinMagForList), defaultMinMagnitude);
      info += "\n PREF_MAX_NUM_OF_DAYS2 = "
          + sharedPreferences.getString(context.getString(R.string.prefNumOfDays), defaultMaxDays);
      info += "\n PREF_QUAKE_DISTANCE_FILTER2 = "
          + sharedPreferences.getString(context.getString(R.string.prefDistanceFilter), context.getString(R.string.km100));
      info += "\n PREF_COLOR_LIST = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefColorList), false);
      info += "\n PREF_LIMIT_EVENTS_ON_MAP = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefLimitEventsOnMap), true);

      info += "\n PREF_GCM = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefGCM), true);

      // These two entries use literal keys rather than string resources; when absent they print
      // Integer.MIN_VALUE and an empty string.
      info += "\n PROPERTY_APP_VERSION = "
          + sharedPreferences.getInt("appVersion", Integer.MIN_VALUE);
      info += "\n PROPERTY_REG_ID = "
          + sharedPreferences.getString("registration_id", "");

      info += "\n PREF_MINIMUM_MAGNITUDE_FOR_NOTIFICATION2 = "
          + sharedPreferences.getString(context.getString(R.string.prefMinMagnitudeNotification), "0");
      info += "\n PREF_NOTIFICATION_DISTANCE_REF2 = "
          + sharedPreferences.getString(context.getString(R.string.prefDistanceNotificationRef), context.getString(R.string.km100));
      info += "\n PREF_NOTIFY_VIBRATION = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefNotifyVibration), true);
      info += "\n PREF_NOTIFICATION_RINGTONE = "
          + sharedPreferences.getString(context.getString(R.string.prefNotificationRingtone), "unset");
      info += "\n PREF_NOTIFY_LIGHT = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefNotifyLight), true);

      info += "\n PREF_NOTIFICATIONS_2ND_ACTIVE = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefSecondNotification), false);
      info += "\n PREF_MINIMUM_MAGNITUDE_FOR_2ND_NOTIFICATION = "
          + sharedPreferences.getString(context.getString(R.string.prefMinMagForNotification2nd), "0");
      info += "\n PREF_NOTIFICATION_DISTANCE_REF_2ND = "
          + sharedPreferences.getString(context.getString(R.string.prefDistanceNotificationRef2nd), context.getString(R.string.km100));

      info += "\n PREF_MAP_STYLE2 = "
          + sharedPreferences.getString(context.getString(R.string.prefMapStyle), context.getString(R.string.mapStyle));

      info += "\n PREF_LAST_SEEN_QUAKE_ID = "
          + sharedPreferences.getLong(context.getString(R.string.prefLastSeenQuakeId), 0L);

      info += "\n PREF_DATE_START_YEAR = "
          + sharedPreferences.getInt(context.getString(R.string.prefDateStartYear), 0);
      info += "\n PREF_DATE_START_MONTH = "
          + sharedPreferences.getInt(context.getString(R.string.prefDateStartMonth), 0);
      info += "\n PREF_DATE_START_DAY = "
          + sharedPreferences.getInt(context.getString(R.string.prefDateStartDay), 0);
      info += "\n PREF_DATE_STOP_YEAR = "
          + sharedPreferences.getInt(context.getString(R.string.prefDateStopYear), 0);
      info += "\n PREF_DATE_STOP_MONTH = "
          + sharedPreferences.getInt(context.getString(R.string.prefDateStopMonth), 0);
      info += "\n PREF_DATE_STOP_DAY = "
          + sharedPreferences.getInt(context.getString(R.string.prefDateStopDay), 0);
      info += "\n PREF_QUERY_MAGNITUDE = "
          + sharedPreferences.getInt(context.getString(R.string.prefQueryMagnitude), 0);
      info += "\n PREF_QUERY_DISTANCE = "
          + sharedPreferences.getInt(context.getString(R.string.prefQueryDistance), 5);

      info += "\n PREF_FAULTS_SHOWN = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefFaultsShown), false);
      info += "\n PREF_FAULTS_UNDER_STUDY_SHOWN = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefFaultsUnderStudyShown), false);
      info += "\n PREF_SHOW_SEISMIC_RISK_MAP = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefShowSeismicRiskMap), false);
      info += "\n PREF_SHOW_SEQUENCE = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefShowSequence), false);
      info += "\n PREF_MAPS_POINTS_COLOR = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefMapsPointsColor), false);

      info += "\n PREF_LAST_BACKGROUND_UPDATE_MESSAGE = "
          + sharedPreferences.getString(context.getString(R.string.prefLastBackgroundUpdateMessage), "");
      info += "\n PREF_LAST_WIDGET_CHECK_TIME = "
          + sharedPreferences.getString(context.getString(R.string.prefLastWidgetCheckTime), "");
      info += "\n PREF_COLOR_LIST = "
          + sharedPreferences.getBoolean(context.getString(R.string.prefColorList), false);

      info += "\n PREF_MAP_BALOON_TYPE = "
          + sharedPreferences.getInt(context.getString(R.string.prefMapBaloonType), 0);
    }

		// The environment lines follow the settings block.
		info += "\n Timezone: " + TimeZone.getDefault().getDisplayName();
		Calendar c = Calendar.getInstance();
		info += "\n " + DateFormats.dateFormat.format(c.getTime());

		info += "\n\nAndroid device data:";
		info += "\n" + android.os.Build.BOARD;
		info += "\n" + android.os.Build.BRAND;
		info += "\n" + android.os.Build.CPU_ABI;
		info += "\n" + android.os.Build.DEVICE;
		info += "\n" + android.os.Build.DISPLAY;
		info += "\n" + android.os.Build.FINGERPRINT;
		info += "\n" + android.os.Build.HOST;
		info += "\n" + android.os.Build.ID;
		info += "\n" + android.os.Build.MANUFACTURER;
		info += "\n" + android.os.Build.MODEL;
		info += "\n" + android.os.Build.PRODUCT;
		info += "\n" + android.os.Build.TAGS;
		info += "\n" + android.os.Build.TIME;
		info += "\n" + android.os.Build.TYPE;
		info += "\n" + android.os.Build.USER;

		info += "\n\n";
		return info;
	}

	/**
	 * Asks the map fragment to redraw the home marker from preferences after the position picker
	 * returns. Each step is null-checked and the fragment must be attached. With no live main
	 * screen the call does nothing, and the new position exists only in preferences.
	 */
	private void refreshHomeMarker() {
      
		Terremoti main = Terremoti.instance;
		if (main == null) return;

      if (main.pagerAdapter != null) {
          if (main.pagerAdapter.mapFragment != null
            && main.pagerAdapter.mapFragment.isAdded()) {
            main.pagerAdapter.mapFragment.updateHomeMarkerFromPrefs();
        }
      }
	}

	/**
	 * Reloads only the events list; it is used when the color-list option flips, with the same
	 * guards as refreshHomeMarker.
	 */
	private void refreshListFragment() {
		Terremoti main = Terremoti.instance;
		if (main == null) return;

      if (main.pagerAdapter != null) {
          if (main.pagerAdapter.listFragment != null
            && main.pagerAdapter.listFragment.isAdded()) {
            main.pagerAdapter.listFragment.reloadList();
        }
      }
  }

  /**
   * Reloads both the list and the whole map after a filter (magnitude, days or distance) changes.
   * Each fragment is touched only when it exists and is attached, so either one may be refreshed
   * alone.
   */
  private void refreshAllFragments() {
    Terremoti main = Terremoti.instance;
    if (main == null) return;

    if (main.pagerAdapter != null) {
      if (main.pagerAdapter.listFragment != null
          && main.pagerAdapter.listFragment.isAdded()) {
        main.pagerAdapter.listFragment.reloadList();
      }
      if (main.pagerAdapter.mapFragment != null
          && main.pagerAdapter.mapFragment.isAdded()) {
        main.pagerAdapter.mapFragment.reloadAll();
      }
    }
  }
	
	/**
	 * Reloads only the map's events; the events list is left as it is.
	 */
	private void reloadMapEvents() {
		// Returns at once when no main screen instance exists.
		Terremoti main = Terremoti.instance;
		if (main == null) return;
      
      if (main.pagerAdapter != null) {
        if (main.pagerAdapter.mapFragment != null 
  				&& main.pagerAdapter.mapFragment.isAdded()) {
        main.pagerAdapter.mapFragment.reloadAll();
      }
		}
	}
	
  /**
   * Enables or disables the two options of the second notification. When enabled, the distance
   * list becomes usable only once Terremoti.lastLocation is known; until then it stays disabled
   * with an unknown summary and gets no listener. The magnitude list is rebuilt every time with
   * the same entries as the first notification. When disabled, both lists are simply turned off
   * and their stored values are kept.
   */
  private void setupSecondaryNotifications(final SharedPreferences sharedPreferences, boolean enabled) 
  {
		if (enabled)
		{
			ListPreference referenceList = (ListPreference)findPreference(getString(R.string.prefDistanceNotificationRef2nd));
			if (Terremoti.lastLocation == null)
			{			
				referenceList.setSummary(getString(R.string.unknown));
				referenceList.setEnabled(false);
			}
			else
			{
				referenceList.setEnabled(true);
				referenceList.setSummary(sharedPreferences.getString(getString(R.string.prefDistanceNotificationRef2nd), getString(R.string.km100)));

				// Shows the chosen entry value as the summary; returning true lets the framework
				// save it.
				referenceList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						ListPreference referenceList2 = (ListPreference) preference;
						referenceList2.setSummary((String) newValue);
						return true;
					}
				});
			}
			
			ListPreference nonReferenceList = (ListPreference)findPreference(getString(R.string.prefMinMagForNotification2nd));
			nonReferenceList.setEnabled(true);
			// magnitudes from 0.0 to 8.0 in half steps; the stored values are the indices
			float start = 0;
			final float step = 0.5f;
			float max = 8;

			// The first pass only counts entries, so the arrays can be sized: 0.0 to 8.0 in 0.5
			// steps gives 17. The float sums are exact because 0.5 is a power of two, so 8.0
			// itself is reached and included.
			int count = 0;
			while (start <= max)
			{
				count++;
				start += step;
			}
			start = 0;
			String lista[] = new String[count];
			String valori[] = new String[count];
			int index = 0;
			// The second pass fills labels such as 1.5 with values such as 3. Each value is the
			// entry's index, so label = value × step.
			while (start <= max)
			{
				lista[index] = String.valueOf(start);
				valori[index] = String.valueOf(index);
				index++;
				start += step;
			}

			nonReferenceList.setEntries(lista);
			nonReferenceList.setEntryValues(valori);
			nonReferenceList.setDefaultValue(valori[0]);
			// The stored string must parse as an index from 0 to 16. A non-number throws
			// NumberFormatException, and anything outside that range throws
			// ArrayIndexOutOfBoundsException. With nothing stored, 0 gives the label 0.0.
			nonReferenceList.setSummary(lista[Integer.valueOf(sharedPreferences.getString(getString(R.string.prefMinMagForNotification2nd), "0"))]);

			nonReferenceList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					ListPreference referenceList = (ListPreference) preference;
					// Recomputes the label from the index instead of looking it up, e.g. 3 × 0.5 =
					// 1.5, which matches lista[3].
					referenceList.setSummary(String.valueOf(Integer.valueOf((String) newValue) * step));
					return true;
				}
			});
		}
		else
		{
			// findPreference returns null for a key that is not in the hierarchy, so both keys
			// must be present for these calls.
			findPreference(getString(R.string.prefDistanceNotificationRef2nd)).setEnabled(false);
			findPreference(getString(R.string.prefMinMagForNotification2nd)).setEnabled(false);
		}
	}
	
	
	/**
	 * Follows the same pattern for the main notification. Vibration, light and ringtone are
	 * toggled only below API 26, because from 26 onResume removes them from the category and later
	 * calls could not find them. The second-notification checkbox follows this switch, and its
	 * sub-options follow both settings. Enabling restores them according to the checkbox;
	 * disabling forces them off while the checkbox keeps its checked state.
	 */
	private void setupNotifications(final SharedPreferences sharedPreferences, boolean enabled) {
		if (enabled)
		{
			ListPreference referenceList = (ListPreference)findPreference(getString(R.string.prefDistanceNotificationRef));
			if (Terremoti.lastLocation == null)
			{			
				referenceList.setSummary(getString(R.string.unknown));
				referenceList.setEnabled(false);
			}
			else
			{
				referenceList.setEnabled(true);
				referenceList.setSummary(sharedPreferences.getString(getString(R.string.prefDistanceNotificationRef), getString(R.string.km100)));

				referenceList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						ListPreference referenceList2 = (ListPreference) preference;
						referenceList2.setSummary((String) newValue);
						return true;
					}
				});
			}

			ListPreference nonReferenceList = (ListPreference)findPreference(getString(R.string.prefMinMagnitudeNotification));
			nonReferenceList.setEnabled(true);
			float start = 0;
			final float step = 0.5f;
			float max = 8;

			int count = 0;
			while (start <= max)
			{
				count++;
				start += step;
			}
			start = 0;
			String lista[] = new String[count];
			String valori[] = new String[count];
			int index = 0;
			while (start <= max)
			{
				lista[index] = String.valueOf(start);
				valori[index] = String.valueOf(index);
				index++;
				start += step;
			}

			nonReferenceList.setEntries(lista);
			nonReferenceList.setEntryValues(valori);
			nonReferenceList.setDefaultValue(valori[0]);
			// As for the second notification, the stored value must be an index from 0 to 16.
			nonReferenceList.setSummary(lista[Integer.valueOf(
					sharedPreferences.getString(getString(R.string.prefMinMagnitudeNotification), "0"))]);

			nonReferenceList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					ListPreference referenceList = (ListPreference) preference;
					referenceList.setSummary(String.valueOf(Integer.valueOf((String) newValue) * step));
					return true;
				}
			});
      
      if (Build.VERSION.SDK_INT < 26) {
        findPreference(getString(R.string.prefNotifyVibration)).setEnabled(true);
        findPreference(getString(R.string.prefNotifyLight)).setEnabled(true);
        findPreference(getString(R.string.prefNotificationRingtone)).setEnabled(true);
        // Refreshes the ringtone summary each time the notification block is enabled.
        updateRingtoneSummary(R.string.prefNotificationRingtone);
      }
        
      findPreference(getString(R.string.prefSecondNotification)).setEnabled(true);
      // Passes the checkbox's current state, so enabling notifications restores the second block
      // as the user left it.
      setupSecondaryNotifications(sharedPreferences, ((CheckBoxPreference) findPreference(getString(R.string.prefSecondNotification))).isChecked());
		}
		else
		{
      if (Build.VERSION.SDK_INT < 26) {
        findPreference(getString(R.string.prefNotifyVibration)).setEnabled(false);
        findPreference(getString(R.string.prefNotifyLight)).setEnabled(false);
        findPreference(getString(R.string.prefNotificationRingtone)).setEnabled(false);
      }
			findPreference(getString(R.string.prefDistanceNotificationRef)).setEnabled(false);
			findPreference(getString(R.string.prefMinMagnitudeNotification)).setEnabled(false);

			findPreference(getString(R.string.prefSecondNotification)).setEnabled(false);
			setupSecondaryNotifications(sharedPreferences, false);
		}
	}

  /**
   * Below API 23 the battery entry is removed from the notifications category and nothing else
   * happens. The null checks matter there, because after the first removal findPreference no
   * longer finds the entry on later resumes. From API 23 the entry must exist, and a click opens
   * the exemption settings through openBatterySettings.
   */
  private void setupBatteryOptimization() {
    Preference pref = findPreference(getString(R.string.prefBatteryOptimization));

    if (Build.VERSION.SDK_INT < 23) {
      PreferenceCategory parent = ((PreferenceCategory)findPreference(getString(R.string.prefCategoryNotifications)));
      if (parent != null && pref != null) parent.removePreference(pref);

      return;
    }
    
    {
      pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

          SettingsActivity.openBatterySettings(SettingsActivity.this);

          return true;
        }
      });
    }
  }

	/**
	 * Only inflates the preferences and wires the channel helper; every summary and listener is
	 * set in onResume, so they are rebound each time the screen returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

    channelHelper = new NotificationChannelHelper(this);
    // Registers this activity to receive onNewsIdReset.
    channelHelper.setListener(this);
	}

	/**
	 * Shows a readable ringtone name as the summary. The default notification-sound URI string,
	 * which is also the fallback when nothing is stored, maps to the default_value text. Any other
	 * URI is looked up with RingtoneManager, and a null Ringtone gives the unset text. An unknown
	 * key leaves the summary untouched.
	 */
	private void updateRingtoneSummary(int preferenceName) {

		RingtonePreference ringtonePreference = (RingtonePreference) findPreference(getString(preferenceName));
		if (ringtonePreference != null) {
			String uri = PreferenceManager.getDefaultSharedPreferences(this).getString(
					getResources().getString(preferenceName), "content://settings/system/notification_sound");

			String name;
			
			if (uri.equals("content://settings/system/notification_sound")) {
				name = getString(R.string.default_value);
			} else {

				Uri ringtoneUri = Uri.parse(uri);
				if (ringtoneUri == null) {
					return;
				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
					if (ringtone == null) {
						name = getString(R.string.unset);
					} else {
						name = ringtone.getTitle(this);
					}
				}
			}

			ringtonePreference.setSummary(name);
		}

	}

	/**
	 * Rebinds the whole screen on each resume in this order: position, map style, magnitude, days,
	 * distance filter, notification switches, log and channel entries, API-specific removals, then
	 * the battery entry. Running setupNotifications before the removals is consistent: from API 26
	 * it skips the entries that are removed afterwards, and below 26 those entries stay.
	 * super.onResume is called last.
	 */
	@Override
	protected void onResume() {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		Preference userPositionPref = findPreference(getString(R.string.prefQuakeDistanceReference));
		userPositionPref.setSummary(sharedPreferences.getString(getString(R.string.prefQuakeDistanceReference), getString(R.string.unknown)));

		userPositionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The position picker is the activity named by the preference's own intent.
				// Request code 1234 ties its result to onActivityResult, which redraws the home
				// marker.
				startActivityForResult(preference.getIntent(), 1234);
				return true;
			}
		});

		ListPreference mapStyleList = (ListPreference)findPreference(getString(R.string.prefMapStyle));
		mapStyleList.setSummary(sharedPreferences.getString(getString(R.string.prefMapStyle), getString(R.string.defaultMapStyle)));
		mapStyleList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference list = (ListPreference) preference;
				list.setSummary((String) newValue);
				
        // Applies the style directly to the map fragment if one exists; unlike the refresh
        // helpers, it does not require the fragment to be attached.
        if (Terremoti.instance != null && Terremoti.instance.pagerAdapter != null
            && Terremoti.instance.pagerAdapter.mapFragment != null) {
          Terremoti.instance.pagerAdapter.mapFragment.applyMapType((String) newValue);
        }
				return true;
			}
		});

		// Uses the same 17-entry list as the notification magnitudes; the saved value is the
		// index.
		ListPreference minMagnitudeList = (ListPreference)findPreference(getString(R.string.prefMinMagForList));
		float start = 0;
		final float step = 0.5f;
		float max = 8;

		int count = 0;
		while (start <= max)
		{
			count++;
			start += step;
		}
		start = 0;
		String lista[] = new String[count];
		String valori[] = new String[count];
		int index = 0;

		while (start <= max)
		{
			lista[index] = String.valueOf(start);
			valori[index] = String.valueOf(index);
			index++;
			start += step;
		}

		minMagnitudeList.setEntries(lista);
		minMagnitudeList.setEntryValues(valori);
		minMagnitudeList.setDefaultValue(valori[0]);
		// With nothing stored, this shows lista[4], i.e. 2.0, taken from defaultMinMagnitude.
		minMagnitudeList.setSummary(lista[Integer.valueOf(
				sharedPreferences.getString(getString(R.string.prefMinMagForList), defaultMinMagnitude))]);
		minMagnitudeList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference list = (ListPreference) preference;
				String value = (String) newValue;
				
				// Committed here because the framework saves the new value only after this
				// listener returns true, and refreshAllFragments must read the new filter.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
						SettingsActivity.this.getApplicationContext());
				prefs.edit().putString(getString(R.string.prefMinMagForList), value).commit();
				
				list.setSummary(String.valueOf(Integer.valueOf(value) * step));
				refreshAllFragments();

				return true;
			}
		});

		ListPreference numOfDaysList = (ListPreference)findPreference(getString(R.string.prefNumOfDays));
		numOfDaysList.setSummary(sharedPreferences.getString(getString(R.string.prefNumOfDays), defaultMaxDays));
		numOfDaysList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference list = (ListPreference) preference;
				list.setSummary((String) newValue);
				// Saved first, as for the minimum magnitude, so the refresh reads the new value.
				sharedPreferences.edit().putString(getString(R.string.prefNumOfDays), (String) newValue).commit();
				refreshAllFragments();
				return true;
			}
		});
		ListPreference distanceFilterList = (ListPreference)findPreference(getString(R.string.prefDistanceFilter));
		// Distance filtering needs a known location. Without Terremoti.lastLocation the list is
		// disabled and gets no listener on this resume.
		if (Terremoti.lastLocation == null)
		{
			distanceFilterList.setSummary(getString(R.string.unknown));
			distanceFilterList.setEnabled(false);
		}
		else {
			distanceFilterList.setEnabled(true);
			distanceFilterList.setSummary(sharedPreferences.getString(getString(R.string.prefDistanceFilter), getString(R.string.km100)));
			distanceFilterList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					ListPreference list = (ListPreference) preference;
					list.setSummary((String) newValue);
					sharedPreferences.edit().putString(getString(R.string.prefDistanceFilter), (String) newValue).commit();
					refreshAllFragments();
					return true;
				}
			});
		}

		CheckBoxPreference prefGCM = (CheckBoxPreference) findPreference(getString(R.string.prefGCM));
		// The checkbox state at resume decides the initial notification layout passed to
		// setupNotifications below.
		boolean lastValueNotifications = prefGCM.isChecked();
		prefGCM.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enabled = (Boolean) newValue;
        // Re-enables or disables the whole notification block, including the second notification,
        // on each toggle.
        setupNotifications(sharedPreferences, enabled);
				return true;
			}
		});

    ((CheckBoxPreference) findPreference(getString(R.string.prefColorList))).setOnPreferenceChangeListener(
          new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          // Refreshes only the list; the new value is saved by the framework after this returns.
          refreshListFragment();
          return true;
        }
      });

    ((CheckBoxPreference) findPreference(getString(R.string.prefLimitEventsOnMap))).setOnPreferenceChangeListener(
        new OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Committed before reloadMapEvents so that the map reads the new limit.
            sharedPreferences.edit().putBoolean(getString(R.string.prefLimitEventsOnMap), (Boolean) newValue).commit();
            reloadMapEvents();
            return true;
          }
        });

    setupNotifications(sharedPreferences, lastValueNotifications);
		
		CheckBoxPreference prefSecondNotification = (CheckBoxPreference) findPreference(getString(R.string.prefSecondNotification));
		prefSecondNotification.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enabled = (Boolean) newValue;
				setupSecondaryNotifications(sharedPreferences, enabled);
				return true;
			}
		});

		Preference shareLog = findPreference(getString(R.string.prefShareLog));
    if (shareLog != null) {
      // The summary shows the channel name only when DateFormats.getStatus() is above 0, but a
      // click always shows the dialog with the name and count.
      if (DateFormats.getStatus() > 0) shareLog.setSummary(NotificationChannelHelper.getChannelName());
      shareLog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          DateFormats.showDialog(SettingsActivity.this, NotificationChannelHelper.getChannelName(), NotificationChannelHelper.getChannelCount());
          return true;
        }
      });
    }

    Preference newChannel = findPreference(getString(R.string.prefCreateNotificationChannel));
    if (newChannel != null) {
      newChannel.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          checkNotificationChannel();
          return true;
        }
      });
    }

    PreferenceCategory parent = ((PreferenceCategory)findPreference(getString(R.string.prefCategoryNotifications)));
    // Below API 26 the create-channel entry is dropped. From 26 the vibration, ringtone and light
    // entries are dropped instead, since notification channels carry those settings there. The
    // null checks cover later resumes, when the entries are already gone.
    if (Build.VERSION.SDK_INT < 26) {
      if (newChannel != null) {
        parent.removePreference(newChannel);
      }
    } else {

      Preference vibrate =  findPreference(getString(R.string.prefNotifyVibration));
      if (vibrate != null) parent.removePreference(vibrate);

      Preference notifyRingtone =  findPreference(getString(R.string.prefNotificationRingtone));
      if (notifyRingtone != null) parent.removePreference(notifyRingtone);

      Preference notifyLight =  findPreference(getString(R.string.prefNotifyLight));
      if (notifyLight != null) parent.removePreference(notifyLight);

    }

    setupBatteryOptimization();
      
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Refreshes the marker for any result code, including a cancelled pick.
		if (requestCode == 1234) {
			refreshHomeMarker();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
    

  @Override
  public void onNewsIdReset(int notEnabledByUser) {
    clearNewsId();
  }
  
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}


}
