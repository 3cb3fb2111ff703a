/*
 * Refreshes the home-screen map widget in the background. It gathers up to three earthquakes,
 * centres and zooms a lite-mode map on them, and pushes a snapshot of that map, with the app icon
 * drawn on it, to each widget id in the work input. startWork runs updateWidget on the background
 * executor. loadQuakes tries the content provider first, then falls back to a server stamp check
 * and a download, keeping the result in the static cachedQuakes between runs. Map creation is
 * posted to the main thread; MapReadyCallback and MapSnapshotCallback then lead back to
 * drawWidgetBitmap, which reads appWidgetIds and appWidgetManager as set by updateWidget.
 */
package com.synerex.terremotiitalia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.util.concurrent.ListenableFuture;
import com.synerex.terremotiitalia.R;
import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.database.TerremotiProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.Scanner;
import java.util.regex.Pattern;

public class UpdateWidgetListenableWorker extends ListenableWorker {

    /**
     * Holds the last finished bitmap per widget size: slot 0 for size 1 and slot 1 for size 2,
     * since drawWidgetBitmap writes to index size - 1.
     */
    static final Bitmap[] widgetBitmaps = {
            null,
            null
    };
    /**
     * Shared by all runs in the process. loadQuakes fills and returns it, so a failed or unchanged
     * server check can reuse earlier quakes.
     */
    static Earthquake[] cachedQuakes = null;
    int[] appWidgetIds;
    AppWidgetManager appWidgetManager;

    public UpdateWidgetListenableWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        // do nothing
    }

    @Override
    public ListenableFuture<Result> startWork() {
        SettableFuture<Result> future = SettableFuture.create();
        // startWork is called on the main thread: the downloads run on the worker's executor.
        getBackgroundExecutor().execute(() -> {
            updateWidget(getInputData());
            // The future completes as soon as updateWidget returns. The map is drawn later on the
            // main thread, so success does not mean the widget has already been redrawn.
            future.set(Result.success());
        });
        return future;
    }

    public static void pushWidgetUpdate(Context context, int[] allWidgetIds, Bitmap bitmap, AppWidgetManager appWidgetManager) {
        Intent intent = new Intent(context, Terremoti.class);
        // All widgets share one PendingIntent that opens the Terremoti activity. These flags reuse
        // an instance already at the top of the task instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        for (int appWidgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            remoteViews.setImageViewBitmap(R.id.image, bitmap);
            remoteViews.setOnClickPendingIntent(R.id.image, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Finds the bounding box of the quakes, centres the camera on it and picks a zoom that fits
     * the box in a square map width pixels wide, then starts building the map asynchronously.
     * quake_list must be non-empty, because its first element seeds the box.
     */
    private void createMap(int size, Earthquake[] quake_list, int width) {
        Log.d("mdc:", "UpdateWidgetListenableWorker.createMapInBackground");

        float minLat = 0.0f, maxLat = 0.0f;
        float minLon = 0.0f, maxLon = 0.0f;
        Earthquake quake = quake_list[0];

        minLat = quake.latitude;
        maxLat = quake.latitude;

        minLon = quake.longitude;
        maxLon = quake.longitude;

        // An else-if is enough: min and max both start at the first quake, so no value can be
        // below the minimum and above the maximum at once.
        for (int i = 1; i < quake_list.length; i++) {
            quake = quake_list[i];

            if (quake.latitude < minLat)
                minLat = quake.latitude;
            else if (quake.latitude > maxLat)
                maxLat = quake.latitude;

            if (quake.longitude < minLon)
                minLon = quake.longitude;
            else if (quake.longitude > maxLon)
                maxLon = quake.longitude;
        }

        float centerLat = (minLat + maxLat) / 2;
        float centerLon = (minLon + maxLon) / 2;
        double latMin = mercatorY(minLat);
        double latMax = mercatorY(maxLat);
        // mercatorY returns values in [-π/2, π/2], so dividing the difference by π gives the
        // fraction of the world's height, between 0 and 1.
        double latDiff = (latMax - latMin) / Math.PI;
        double lonDiff = maxLon - minLon;
        if (lonDiff < 0)  // Negative lon difference
            lonDiff += 360; // Add the lon difference to 360
        // Fraction of the world's width; for example, quakes between longitudes 12 and 14 give
        // 2/360 ≈ 0.0056.
        lonDiff /= 360;

        double zoomLevelOne = 256.0;
        // Fit both spans, cap at zoom level 21 and then reduce the zoom by 2 notches
        double zoomNeeded = Math.max(0, Math.min(Math.min(computeZoom(width / 5 * 4, zoomLevelOne, latDiff), computeZoom(width, zoomLevelOne, lonDiff)), 21) - 2);

        // Lite mode renders the map as a static image, which is what the snapshot needs.
        GoogleMapOptions opt = new GoogleMapOptions()
                .compassEnabled(false)
                .mapToolbarEnabled(false)
                .camera(CameraPosition.fromLatLngZoom(new LatLng(centerLat, centerLon), (float) zoomNeeded))
                .liteMode(true);

        final MapView mapView = new MapView(getApplicationContext(), opt);
        // Initialize the map

        mapView.onCreate(null);
        // onCreate has to run before getMapAsync. width is passed as both width and height, so the
        // snapshot is square.
        mapView.getMapAsync(new MapReadyCallback(this, quake_list, mapView, width, width, size));
    }

    /**
     * Converts the given latitude to the vertical mercator position for that latitude.
     * (Position between -PI/2 and PI/2.)
     */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(latitude * Math.PI / 180);
        // At ±90° the division yields an infinity, which the clamp to ±π catches before halving.
        double y = Math.log((sin + 1) / (1 - sin)) / 2;
        return Math.max(Math.min(y, Math.PI), -Math.PI) / 2;
    }

    /**
     * Computes the zoom level needed to fill the distance needed by a map.
     */
    private static double computeZoom(double mapPx, double worldPx, double fraction) {
        // Uses log2 of how many times the map's pixels cover the needed fraction of the 256 px
        // zoom-0 world; each zoom level doubles the world's pixel width.
        return Math.log(mapPx / worldPx / fraction) / Math.log(2);
    }

    /**
     * Reads one tab-separated line and takes fields 5, 6 and 7 as latitude, longitude and
     * magnitude. It returns null when no line is left or a line has fewer than ten fields. A field
     * that is not a number throws NumberFormatException, which reaches the caller's catch.
     */
    private Earthquake parseQuake(Scanner s) {

        String line;
        try {
            line = s.nextLine();
        } catch (Exception ignored) {
            return null;
        }

        if (line == null)
            return null;

        String[] split = Pattern.compile("\t").split(line);

        if (split.length < 10)
            return null;

        String strLat = split[5].trim();
        String strLon = split[6].trim();
        String strMag = split[7].trim();

        Earthquake quake = new Earthquake();
        quake.magnitude = Float.valueOf(strMag);
        quake.latitude = Float.valueOf(strLat);
        quake.longitude = Float.valueOf(strLon);

        return quake;
    }

    /**
     * Called from MapSnapshotCallback with the map snapshot. It draws the app icon at (1, 1) on a
     * copy, stores that copy in widgetBitmaps and pushes it to the widgets. size must be 1 or 2 to
     * index widgetBitmaps.
     */
    final void drawWidgetBitmap(int size, Bitmap mapBitmap) {
        if (mapBitmap != null) {
            // The copy is made mutable because a Canvas can only draw into a mutable bitmap.
            Bitmap bitmap = mapBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (bitmap != null) {
                Bitmap icon_bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.terremoti200);
                if (size == 2) {
                    // For size code 2 the icon is doubled without filtering, so its pixels are
                    // simply enlarged.
                    icon_bitmap = Bitmap.createScaledBitmap(icon_bitmap, icon_bitmap.getWidth() * 2, icon_bitmap.getHeight() * 2, false);
                }
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(icon_bitmap, 1, 1, null);
                widgetBitmaps[size - 1] = bitmap;
                pushWidgetUpdate(getApplicationContext(), appWidgetIds, bitmap, appWidgetManager);
            } else
                System.out.println("mdc: bitmap copy failed");
        }
    }

    private void saveLastUpdate(SharedPreferences prefs, long value) {
        // Save last update
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getApplicationContext().getString(R.string.pref_last_update), String.valueOf(value));
        // commit writes synchronously, which suits loadQuakes because it runs on the background
        // executor.
        editor.commit();
    }

    private void updateWidget(Data bundle) {
        Log.d("mdc:", "UpdateWidgetListenableWorker.updateWidget");

        if (bundle == null) {
            Log.d("mdc:", "bundle is null");
            return;
        }

        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        appWidgetIds = bundle.getIntArray("appWidgetIds");
        // Reads the widget ids and size code from the work input; Size defaults to 1 when absent.
        int size = bundle.getInt("Size", 1);

        if (appWidgetIds.length > 0) {
            // Slots that neither the database nor the server filled stay null: they are left out.
            Earthquake[] quake_list = Arrays.stream(loadQuakes()).filter(Objects::nonNull).toArray(Earthquake[]::new);
            if (quake_list != null && quake_list.length > 0) {
                final DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
                // Widget side in pixels: 110 dp for size 1 and 180 dp otherwise. At density 2.0, a
                // size 1 widget gets 220 px.
                final int SIZE = Math.round(dm.density * (size == 1 ? 110 : 180));
                // The map view is made and drawn on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> createMap(size, quake_list, SIZE));
            }
        }
    }

    /**
     * Returns an array of three slots, some possibly null, and keeps it in cachedQuakes. The
     * database counts only when it gives three rows. Otherwise the server's stamp is read, and the
     * quake file is downloaded when that stamp is newer than the stored one or when no cache
     * exists yet.
     */
    Earthquake[] loadQuakes() {
        Context context = getApplicationContext();
        int idx = 0;
        long value = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean loadedFromDatabase = false;
        boolean newQuakes = false;
        boolean checkLastUpdate = false;
        // Rows come newest first. Columns 3, 4 and 6 are read by position as latitude, longitude
        // and magnitude, so they depend on the provider's column order.
        Cursor cursor = context.getContentResolver().query(TerremotiProvider.TERREMOTI_URI, null, null, null, "date_time DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // get quakes from database
                cachedQuakes = new Earthquake[3];
                int index = 0;
                while (!cursor.isAfterLast()) {

                    float latitude = cursor.getFloat(3);
                    float longitude = cursor.getFloat(4);
                    float magnitude = cursor.getFloat(6);
                    cachedQuakes[index] = new Earthquake();
                    cachedQuakes[index].latitude = latitude;
                    cachedQuakes[index].longitude = longitude;
                    cachedQuakes[index].magnitude = magnitude;
                    index++;
                    if (index == 3) {
                        loadedFromDatabase = true;
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        if (!loadedFromDatabase) {
            // check if there are new quakes
            try {

                String urlString = getApplicationContext().getString(R.string.url_server) + "lastupdate146.txt";
                // The timestamp parameter makes every request URL different, so HTTP caches cannot
                // answer with an earlier copy.
                urlString += "?_=" + System.currentTimeMillis();
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(60 * 1000);
                conn.setReadTimeout(120 * 1000);

                if (conn.getResponseCode() == 200) {
                    checkLastUpdate = true;
                    // Get Last Update from the InputStream
                    InputStream is = conn.getInputStream();
                    Scanner s = new Scanner(is);
                    String sLastUpdate = s.nextLine();
                    // Get stored Last Update
                    long storedLastUpdate = Long.valueOf(prefs.getString(getApplicationContext().getString(R.string.pref_last_update), "0"));
                    value = Long.valueOf(sLastUpdate);
                    // Compare with stored Last Update
                    newQuakes = value > storedLastUpdate;
                }
            } catch (Exception e) {
                System.out.println("mdc: " + e.getMessage());
                // Any exception, including a stamp that is not a number, counts as a failed check;
                // a non-200 response also leaves checkLastUpdate false.
                checkLastUpdate = false;
            }
        }

        if (!loadedFromDatabase) {

            // check failed or nothing new: keep the cached quakes if there are any
            if (!checkLastUpdate || !newQuakes) {
                if (cachedQuakes != null)
                    return cachedQuakes;
            }

            // Reached when the stamp is newer or no cache exists yet; the download then overwrites
            // slots starting at index 0.
            if (cachedQuakes == null)
                cachedQuakes = new Earthquake[3];

            InputStream is = null;
            Scanner s = null;
            try {
                String urlString = getApplicationContext().getResources().getString(R.string.url_server) + getApplicationContext().getResources().getString(R.string.url_quakes_file_simple);
                urlString += "?_=" + System.currentTimeMillis();
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(60 * 1000);
                conn.setReadTimeout(120 * 1000);

                if (conn.getResponseCode() == 200) {
                    is = conn.getInputStream();
                    s = new Scanner(is);

                    // Reads at most three lines. A short file stops early and saves the stamp, and
                    // slots it did not reach keep their earlier values.
                    while (idx < 3) {
                        Earthquake quake = parseQuake(s);
                        if (quake == null) {
                            saveLastUpdate(prefs, value);
                            return cachedQuakes;
                        }
                        cachedQuakes[idx++] = quake;
                    }
                }
            } catch (Exception e) {
                System.out.println("mdc: " + e.getMessage());
                // The stored stamp stays, so the next run downloads again.
                return cachedQuakes;
            } finally {
                if (s != null)
                    s.close();
            }
        }
        // value is still 0 if no stamp was read.
        saveLastUpdate(prefs, value);

        return cachedQuakes;
    }

    /**
     * An inner class, so each new Earthquake is tied to the worker instance that creates it.
     */
    class Earthquake {
        float latitude;
        float longitude;
        float magnitude;
    }
}
