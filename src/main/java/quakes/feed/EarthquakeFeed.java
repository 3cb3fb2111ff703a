/*
 * Downloads earthquake event lists over HTTP, parses each tab-separated record into a QuakeEvent
 * and saves the events through the content provider. There are two paths: a refresh run by
 * UpdateTask that reports progress, rewrites the main event table and refreshes widgets, and a
 * historical search that builds a query URL from saved preferences and rewrites the history table.
 * Both fetchers return a two-element array holding a status code and the collected lines. Both
 * also honour static cancel flags, which dialog cancel listeners set on the main thread and the
 * fetch loops read and reset on a worker thread. A refresh should start through startUpdate, so
 * that onPreExecute shows the dialog and clears the flag before refreshEvents runs in the
 * background.
 */
package quakes.feed;

import util.DateFormats;

import android.app.Application;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import app.quake.QuakeEvent;

import com.synerex.terremotiitalia.R;
import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.database.TerremotiProvider;
import com.synerex.terremotiitalia.widget.Widget2Terremoti;
import com.synerex.terremotiitalia.widget.WidgetTerremoti;
import com.synerex.terremotiitalia.widget.WidgetText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Holds only static members plus the nested UpdateTask; being abstract, it is not instantiated
 * directly.
 */
abstract public class EarthquakeFeed {


    /**
     * Set by the refresh dialog's cancel listener on the main thread and polled once per line by
     * fetchLinesWithProgress on the worker thread; volatile makes that write visible to the loop.
     * The fetcher resets it when it honours it, and UpdateTask clears it both before and after a
     * refresh.
     */
    public static volatile boolean cancelDownload = false;
    /**
     * Same contract for the historical search: cleared just before the search starts, set by its
     * dialog's cancel listener, read in fetchLines' token loop, and reset there when it aborts.
     */
    public static volatile boolean cancelSearch = false;

    /**
     * True only while UpdateTask.doInBackground is inside refreshEvents.
     */
    public static boolean updateInProgress = false;

    /**
     * Downloads the lines of the given URL, reporting progress to the task.
     * result[0]: 0 ok, -1 HTTP error, -2 read error, -4 connection error, -5 cancelled;
     * result[1]: the downloaded lines.
     */
    final static Object[] fetchLinesWithProgress(String urlString, UpdateTask task) {
        ArrayList<String> lines = new ArrayList<String>();
        // Status starts at -1, and the same list is returned on every path, so lines read before
        // an error or a cancel come back alongside that code.
        Object[] result = new Object[] {-1, lines};
        BufferedReader in = null;
        HttpURLConnection connection = null;
        try {
            // Appends the current time as a query parameter so every request URL differs and a
            // cached copy of the feed is not served in place of a fresh one.
            String urlString2 = urlString + "?_=" + System.currentTimeMillis();
            URL url = new URL(urlString2);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // yields -1.
            if (responseCode == 200) {
                InputStream stream = connection.getInputStream();
                in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                int count = 0;
                try {
                    while ((line = in.readLine()) != null) {
                        // Checked before each line is stored, so cancelling stops after the
                        // current read; lines already collected stay in the list.
                        if (cancelDownload) {
                            break;
                        }
                        // Blank lines are skipped and not counted, so the progress count always
                        // equals the list size.
                        if (line.length() > 0) {
                            lines.add(line);
                            count++;
                            // A null task is allowed and only suppresses the progress messages.
                            if (task != null) {
                                task.publishMessage("Download eventi ... " + count);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result[0] = -2;
                    return result;
                }
                // The break alone does not report cancellation; the flag is tested again here and
                // consumed, so the next download is not aborted straight away.
                if (cancelDownload) {
                    cancelDownload = false;
                    result[0] = -5;
                    return result;
                }
                result[0] = 0;
                return result;
            } else {
                result[0] = -1;
                return result;
            }
        } catch(IOException e) {
            e.printStackTrace();
            result[0] = -4;
            return result;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e("mdc", "Error closing stream", e);
            }
        }
    }

    /**
     * Downloads the response of the given URL and splits it on the "mdcNewLine" marker.
     * result[0]: 0 ok, -1 HTTP error, -2 read error, -4 connection error, -5 cancelled;
     * result[1]: the extracted lines.
     */
    final static Object[] fetchLines(String urlString) {
        ArrayList<String> lines = new ArrayList<String>();
        Object[] result = new Object[] {-1, lines};
        BufferedReader in = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                InputStream stream = connection.getInputStream();
                in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                // Joins all non-empty physical lines with no separator, so records are delimited
                // only by the marker in the body; a record split over two physical lines is glued
                // back together.
                StringBuilder linee = new StringBuilder();
                try {
                    while ((line = in.readLine()) != null) {
                        if (line.length() > 0) {
                            linee.append(line);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result[0] = -2;
                    return result;
                }
                try {
                    Scanner scanner = new Scanner(linee.toString());
                    // Splits the joined text on the literal marker: two records joined by it come
                    // back as two separate entries, and empty pieces are dropped below.
                    scanner.useDelimiter("mdcNewLine");
                    while (true) {
                        line = scanner.next();
                        // Scanner.next does not return null, so the loop ends either on
                        // cancellation or through the catch below.
                        if (line == null || cancelSearch) {
                            break;
                        }
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                } catch (Exception e) {
                    // the scanner throws once all tokens are consumed
                }
                // Cancellation is only checked between tokens, after the whole body has been
                // downloaded; the flag is consumed so the next search starts clean.
                if (cancelSearch) {
                    cancelSearch = false;
                    result[0] = -5;
                    return result;
                }
                result[0] = 0;
                return result;
            } else {
                result[0] = -1;
                return result;
            }
        } catch(IOException e) {
            e.printStackTrace();
            result[0] = -4;
            return result;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e("mdc", "Error closing stream", e);
            }
        }
    }

    /**
     * Downloads the feed selected by the preferred_algorithm preference and, on success, rewrites
     * the stored events, records the highest event id and refreshes widgets. Returns the parsed
     * events, or an empty list when the download fails or is cancelled; in that case stored data
     * and widgets are left untouched.
     */
    public static ArrayList<QuakeEvent> refreshEvents(Application application, UpdateTask task) {

        ArrayList<QuakeEvent> events = new ArrayList<QuakeEvent>();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(application);
        // An unset preference reads as empty, which matches neither alternative below and keeps
        // the bollettinoLocale path.
        String preferredAlgorithm = prefs.getString(application.getString(R.string.preferred_algorithm),
                "");
        String suburl = application.getString(R.string.bollettinoLocale);
        if (preferredAlgorithm.equals(application.getString(R.string.preferred_algorithm_dt))) {
            suburl = application.getString(R.string.rivisitoYear);
        } else if (preferredAlgorithm.equals(application.getString(R.string.preferred_algorithm_pd))) {
            suburl = application.getString(R.string.iResia);
        }
        // The chosen path is appended to the base URL resource; fetchLinesWithProgress then adds
        // its own timestamp query.
        String url = application.getString(R.string.url) + suburl;
        Object[] lines = fetchLinesWithProgress(url, task);
        int result = (Integer) lines[0];
        if (result == 0 ) {
            ArrayList<String> linesA = (ArrayList<String>) lines[1];
            // The clearing happens only after a successful download, so a failed or cancelled
            // refresh keeps the previous events.
            QuakeEvent.cancelled = true;
            QuakeEvent.clearEvents(application);
            int count = 0;
            // Starts from the stored maximum, so the saved id never decreases: with 500 stored and
            // feed ids 480 to 495, 500 is written back.
            long latestId = prefs.getLong(application.getString(R.string.latest_remote_id), 0);
            for(String line : linesA) {
                QuakeEvent item = parseEvent(line);
                // Records that parseEvent rejects, such as ones with too few columns or an
                // unparsable date, are skipped and not counted.
                if (item == null) {
                    continue;
                }
                if (item.eventId > latestId) {
                    latestId = item.eventId;
                }
                QuakeEvent.saveEvent(application, item, TerremotiProvider.TERREMOTI_URI);
                events.add(item);
                // The counter advances only when a task exists, and a message goes out on every
                // tenth saved event: 10, 20, 30 and so on.
                if (task != null) {
                    count++;
                    if (count % 10 == 0) {
                        task.publishMessage("Estrazione dati ... " + count);
                    }
                }
            }
            // Store the highest event id
            SharedPreferences.Editor editor = prefs.edit();
            // commit blocks until the value is written; refreshEvents is called here from
            // UpdateTask's background thread.
            editor.putLong(application.getString(R.string.latest_remote_id), latestId);
            editor.commit();
            EarthquakeFeed.updateWidgets(application);
        }
        return events;
    }

    /**
     * Entry point for a refresh: the context backs the progress dialog and preferences, the
     * application backs resources and storage. AsyncTask requires execute to be called from the
     * main thread.
     */
    static public void startUpdate(Application application, Context context) {
        UpdateTask task = new UpdateTask(application, context);
        task.execute(null, null, null);
    }

    /**
     * Turns one tab-separated record into a QuakeEvent, or returns null when it has fewer than ten
     * columns or any field fails to parse. Columns are: 0 id, 1 to 3 date parts, 4 time, 5
     * latitude, 6 longitude, 7 magnitude, 8 depth, 9 region, then optional 10 country, 11
     * province, 12 town and 13 residents.
     */
    public static QuakeEvent parseEvent(String item) {
        try {
            // Pattern.split drops trailing empty strings, so a record whose last columns are empty
            // counts as shorter, and its optional fields fall back to their defaults.
            String[] tokens = Pattern.compile("\t").split(item);
            if (tokens.length < 10) {
                return null;
            }
            String eventId = tokens[0].trim();
            // Date parts are joined with slashes in column order and the time is added after a
            // space; columns 12, 05, 2012 and 10:30:00 give "12/05/2012 10:30:00" for
            // DateFormats.dateFormat.
            String dateString = tokens[1].trim() + "/" + tokens[2].trim() + "/" +
                    tokens[3].trim();
            String timeString = tokens[4].trim();
            String latitude = tokens[5].trim();
            String longitude = tokens[6].trim();
            String depth = tokens[8].trim();
            String magnitude = tokens[7].trim();
            // Region is not trimmed; only its underscores become spaces.
            String region = tokens[9].replace("_", " ");

            String country = (tokens.length > 10) ? tokens[10].trim() : "";
            String province = (tokens.length > 11) ? tokens[11].trim() : "";
            String town = (tokens.length > 12) ? tokens[12].trim() : "";
            // Residents default to -1 when the column is absent; a non-numeric value throws, and
            // the outer catch then turns the whole record into null.
            int residents = (tokens.length > 13) ? Integer.valueOf(tokens[13].trim()) : -1;
            String distance = "";

            Date localDate = DateFormats.dateFormat.parse(dateString + " "
                    + timeString);
            Calendar utc = Calendar.getInstance();
            utc.setTime(localDate);
            // Moves the parsed instant later by the default zone's raw offset plus the daylight
            // offset in force then; in a +1h zone during summer time the result is two hours
            // later.
            utc.add(Calendar.MILLISECOND,
                    utc.get(Calendar.ZONE_OFFSET) + utc.get(Calendar.DST_OFFSET));
            Date utcDate = utc.getTime();

            // Distance is filled only when a last known location exists: distanceTo gives metres,
            // divided into kilometres and kept as a string. It stays empty when there is no
            // location or the coordinates are not numbers.
            if (Terremoti.lastLocation != null) {
                try {
                    float lat0 = Float.valueOf(latitude);
                    float lon0 = Float.valueOf(longitude);
                    Location dest = new Location("");
                    dest.setLatitude(lat0);
                    dest.setLongitude(lon0);
                    float result = dest.distanceTo(Terremoti.lastLocation) / 1000.0f;
                    distance = String.valueOf(result);
                } catch (Exception e) {
                    distance = "";
                }
            }
            return new QuakeEvent(eventId, utcDate,
                    latitude, longitude, depth, magnitude, region,
                    distance, -1, country, province, town,
                    residents, -1);
        } catch(Exception e) {
            // Any parse failure is logged and mapped to null, so both callers simply skip that
            // record.
            Log.e("TerremotiItalia", e.getMessage());
            return null;
        }
    }

    /**
     * Builds a historical query from saved search preferences, shows a cancellable progress dialog
     * and runs the search on an AsyncTask, which rewrites the stored history with the results.
     * Must be called on the main thread, because the dialog is created and shown here.
     */
    public static void searchHistorical(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each preference falls back to its own default when missing; months are stored
        // zero-based, which is why one is added when formatting below.
        int yearMin = prefs.getInt(context.getString(R.string.history_year_min), 2012);
        int monthMin = prefs.getInt(context.getString(R.string.history_month_min), 6);
        int dayMin = prefs.getInt(context.getString(R.string.history_day_min), 1);
        int yearMax = prefs.getInt(context.getString(R.string.history_year_max), 2012);
        int monthMax = prefs.getInt(context.getString(R.string.history_month_max), 6);
        int dayMax = prefs.getInt(context.getString(R.string.history_day_max), 1);
        // The saved level is a step index: 2.0 plus half a unit per step, so 0 gives 2.0 and 3
        // gives 3.5.
        float minLevel = 2.0f + prefs.getInt(context.getString(R.string.history_min_level), 0) * 0.5f;
        int distanceIndex = prefs.getInt(context.getString(R.string.history_distance), 5);

        int[] distances = context.getResources().getIntArray(R.array.distances);
        // Index 5 is forced to 0 whatever the resource holds, so the default distance index means
        // no distance filter; getIntArray returns a new array, so the resource itself is not
        // altered.
        distances[5] = 0;
        int maxDistance = distances[distanceIndex];


        // Produces yyyymmdd with zero padding; with the defaults 2012, 6 and 1, both bounds become
        // 20120701.
        String dateMin = String.format("%d%02d%02d",
                yearMin, monthMin + 1, dayMin);
        String dateMax = String.format("%d%02d%02d",
                yearMax, monthMax + 1, dayMax);
        // Locale.US keeps a dot as the decimal separator on any device locale, so 3.5 is sent as
        // 3.5 and not 3,5.
        String minmag = String.format(Locale.US, "%.1f", minLevel);
        String urlPart = "historicalSearchWithDistance.php";

        String url = context.getString(R.string.history_url) +
                urlPart + "?" + "startdate=" + dateMin + "&enddate=" + dateMax + "&minmag=" + minmag;
        // Distance parameters are added only for a positive radius with a known location;
        // otherwise the search has no distance limit.
        if (maxDistance > 0 && Terremoti.lastLocation != null) {
            float latitude = (float) Terremoti.lastLocation.getLatitude();
            float longitude = (float) Terremoti.lastLocation.getLongitude();
            url += "&latitude=" + String.valueOf(latitude) + "&longitude=" + String.valueOf(longitude)
                    + "&distance=" + String.valueOf(maxDistance);
        }

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getResources().getString(R.string.history_searching));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                EarthquakeFeed.cancelSearch = true;
            }
        });
        progressDialog.show();
        // Cleared after the listener is set but before the task starts, so a cancel left over from
        // an earlier search cannot abort this one.
        EarthquakeFeed.cancelSearch = false;

        final String finalUrl = url;

        new AsyncTask<Void, Void, Object>() {

            // Written on the worker thread and read in onPostExecute; AsyncTask makes the
            // background result visible to the main-thread callback.
            int count = 0;

            @Override
            protected Object doInBackground(Void... params) {
                // The non-progress fetcher is used because this dialog is indeterminate and shows
                // no running count.
                Object[] lines = fetchLines(finalUrl);
                int result = (Integer) lines[0];
                if (result == 0 ) {
                    QuakeEvent.cancelled = true;
                    // History rows are cleared only on success, so a failed or cancelled search
                    // keeps the earlier results.
                    QuakeEvent.clearSubEvents(context);
                    ArrayList<String> linesA = (ArrayList<String>) lines[1];
                    // Counts raw records returned, before parseEvent rejects any of them.
                    count = linesA.size();
                    for (String line : linesA) {
                        QuakeEvent item = parseEvent(line);
                        if (item == null) {
                            continue;
                        }
                        QuakeEvent.saveEvent(context, item, TerremotiProvider.STORICO_URI);
                    }
                    // After saving, the fragment is refreshed, history is marked non-empty and
                    // distances are recomputed for the stored rows.
                    Terremoti.instance.refreshFragment();
                    Terremoti.instance.historyEmpty = false;
                    QuakeEvent.updateDistancesInBackground(context, false);
                }
                return null;
            }
            protected void onPostExecute(Object o) {
                progressDialog.dismiss();
                // Exactly 200 returned records shows a warning message; any other count shows
                // nothing.
                if (count == 200) {
                    DateFormats.showMessage(context, R.string.toast_warning,
                            R.string.history_warning);
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Marks the data as changed in preferences, then sends an explicit APPWIDGET_UPDATE broadcast
     * to each of the three widget providers, carrying all of that provider's widget ids.
     */
    final static public void updateWidgets(Application application) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                application.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Committed before any broadcast, so providers that read these flags while updating
        // already see them set.
        editor.putBoolean(application.getString(R.string.dirty), true);
        editor.putBoolean(application.getString(R.string.refresh_widgets), true);
        editor.commit();
        {
            Intent update = new Intent(application, WidgetText.class);
            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(application);
            int[] ids = widgetManager.getAppWidgetIds(
                    new ComponentName(application, WidgetText.class));
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            application.sendBroadcast(update);
        }
        {
            Intent update = new Intent(application, WidgetTerremoti.class);
            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(application);
            int[] ids = widgetManager.getAppWidgetIds(
                    new ComponentName(application, WidgetTerremoti.class));
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            application.sendBroadcast(update);
        }
        {
            Intent update = new Intent(application, Widget2Terremoti.class);
            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(application);
            int[] ids = widgetManager.getAppWidgetIds(
                    new ComponentName(application, Widget2Terremoti.class));
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            application.sendBroadcast(update);
        }

    }

    /**
     * Runs refreshEvents off the main thread behind a cancellable dialog. Text from the worker
     * goes through publishMessage; AsyncTask delivers it to onProgressUpdate on the main thread,
     * where it replaces the dialog message.
     */
    static public class UpdateTask extends AsyncTask<Void, String, Void> {
        private Application application;
        private Context context;
        ProgressDialog progressDialog = null;

        UpdateTask(Application application, Context context) {
            this.application = application;
            this.context = context;
        }
        /**
         * Runs on the main thread before doInBackground, so the dialog exists and the cancel flag
         * is clear before any download starts; it also stores update_background as false.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.getResources().getString(R.string.refreshing_info));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    EarthquakeFeed.cancelDownload = true;
                }
            });
            progressDialog.show();
            EarthquakeFeed.cancelDownload = false;
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(context.getString(R.string.update_background), false);
            editor.commit();
        }

        protected void showProgress(String... message) {
            // Only the first message is used; a null array, a null first entry or a missing dialog
            // is ignored.
            if (message != null && message[0] != null && progressDialog != null) {
                progressDialog.setMessage(message[0]);
            }
        }

        /**
         * Public wrapper around the protected publishProgress, so refreshEvents can report
         * progress from the worker thread.
         */
        public void publishMessage(String message) {
            publishProgress(message);
        }

        protected Void doInBackground(Void... params) {
            // The flag brackets only the download and parse; the fragment refresh, the distance
            // update and the timestamp all come after it is cleared.
            updateInProgress = true;
            EarthquakeFeed.refreshEvents(application, this);
            updateInProgress = false;
            // These steps run whether the refresh succeeded or not, so the timestamp below is
            // saved even after a failed or cancelled download.
            Terremoti.instance.refreshFragment();
            QuakeEvent.updateDistancesInBackground(context, false);
            // Cleared again so that a cancel pressed after the download loop ended does not abort
            // the next refresh.
            EarthquakeFeed.cancelDownload = false;
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            Calendar currentTime = Calendar.getInstance();
            // Saves a display string built from the current local time in DateFormats.dateFormat.
            editor.putString(context.getString(R.string.latest_refresh),
                    "Ultimo aggiornamento: " + DateFormats.dateFormat.format(currentTime.getTime()));
            editor.commit();
            return null;
        }

        /**
         * Dismisses the dialog whatever the outcome, then lets Terremoti show its pending message
         * when an instance exists.
         */
        protected void finishUpdate(Void params) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (Terremoti.instance != null) {
                Terremoti.instance.showPendingMessage();
            }
        }

        @Override
        protected void onProgressUpdate(String... message) {
            showProgress(message);
        }

        @Override
        protected void onPostExecute(Void d) {
            finishUpdate(d);
        }
    }



}
