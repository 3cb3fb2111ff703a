/*
 * Draws a map of up to three recent earthquakes and pushes it to home-screen widgets, each time
 * the service is started with widget ids. Each start runs a background task that loads the quakes,
 * builds a static-map URL with one coloured marker per quake, downloads the image and stamps a pin
 * in its corner. It then sends the image, with a tap action that opens the app, to every id in the
 * intent. Quakes come from the content provider first, and the server is asked only when it gives
 * fewer than three rows. The static cachedEarthquakes array and a timestamp in default shared
 * preferences carry data between starts, and the service stops itself after each task.
 */
package com.synerex.terremotiitalia.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.synerex.terremotiitalia.R;
import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.database.TerremotiProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.regex.Pattern;

public class UpdateWidgetService extends Service
{
	/**
	 * One map marker: magnitude picks the marker colour and label, latitude and longitude place
	 * it.
	 */
	class Earthquake
	{
		float magnitude;
		float latitude;
		float longitude;
	}

	/**
	 * Set by updateWidgets on the background thread.
	 */
	AppWidgetManager appWidgetManager;
	int[] appWidgetIds;

	/**
	 * Returns the decoded image only on HTTP 200; any other status or any exception gives null,
	 * and the connection is disconnected in every case.
	 */
	static Bitmap downloadBitmap(String url)
	{
		HttpURLConnection urlConnection = null;
		try
		{
			URL uri = new URL(url);
			urlConnection = (HttpURLConnection) uri.openConnection();
			urlConnection.connect();
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			Bitmap bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
			return bitmap;
		}
		catch (Exception e)
		{
			Log.e("mdc:", e.getMessage());
			return null;
		}
		finally
		{
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Started-only service; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent arg)
	{
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// A null intent carries no widget ids, so there is nothing to update.
		if (intent == null)
			return;

		// Network and bitmap work run on the AsyncTask so they stay off the main thread.
		WidgetUpdateTask updateTask = new WidgetUpdateTask();
		updateTask.execute(intent);

		super.onStart(intent, startId);
	}

	/**
	 * Takes the start Intent as its single argument.
	 */
	class WidgetUpdateTask extends AsyncTask<Object, Integer, Void>
	{
		@Override
		protected Void doInBackground(Object... arg)
		{
			Intent intent = (Intent) arg[0];

			updateWidgets(intent);

			// Runs whether or not the update succeeded, because updateWidgets returns early on
			// every failure.
			stopSelf();
			return null;
		}
	}

	private void updateWidgets(Intent intent)
	{		
		Context context = getApplicationContext();
		appWidgetManager = AppWidgetManager.getInstance(context);
		// Get Widgets IDs
		appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		// Size 2 gets a 125dp image requested at scale=2 and a doubled pin; any other value except
		// 1 gets 125dp without scale; 1 or a missing extra gets 110dp.
		int size = intent.getIntExtra("Size", 1);

		// No problem if there are no widgets on the home screen.
		if (appWidgetIds.length <= 0)
			return;
		// Fetch earthquake data
		Earthquake[] quakes = loadEarthquakes();
		// If not null, build the url and download the map image
		// make the dynamic list of markers
		if (quakes == null)
			return;

		String baseUri = "https://maps.googleapis.com/maps/api/staticmap?";		
		// Puts "&" only between markers, never before the first.
		boolean marker = false;
		for (int i = 0; i < quakes.length; i++)
		{
			Earthquake q = quakes[i];
			// A null slot ends the list, since the cache array can be only partly filled.
			if (q == null)
				break;
			if (marker)
				baseUri += "&";
			baseUri += "markers=color:";
			// Magnitude below 3 is yellow, from 3 to below 6 orange, otherwise red; e.g. 4.6 is
			// orange with label Math.round(4.6) = 5.
			if (q.magnitude < 3)
				baseUri += "yellow";
			else if (q.magnitude < 6)
				baseUri += "orange";
			else
				baseUri += "red";
			// %7C is an encoded "|"; e.g. "markers=color:orange%7Clabel:5%7Csize:mid%7C42.1,13.4".
			baseUri += "%7Clabel:" + Math.round(q.magnitude) + "%7Csize:mid%7C" + q.latitude + "," + q.longitude;
			marker = true;
		}
		// If not marker was added just return (there are no data)
		if (!marker)
			return;

		float sDp = 110;
		if(size != 1)
			sDp = 125;
		float scale = getResources().getDisplayMetrics().density;
		// Pixel size is dp times density, rounded; e.g. 125dp at density 2.0 gives 250, so the URL
		// gets size=250x250.
		int sPx = Math.round(sDp * scale);
		String sizePx = String.valueOf(sPx);
		baseUri += "&size=" + sizePx + "x" + sizePx + "&sensor=false&language=it";
		if (size == 2)
			baseUri += "&scale=2";
		String key = "YOUR_MAPS_API_KEY";
		baseUri += "&key="+key;
		// Blocking download; safe here only because this runs inside doInBackground.
		Bitmap mapImage = downloadBitmap(baseUri);
		// If failed (no internet connection for example) exit
		if (mapImage == null)
			return;
		// Create a mutable copy of bitmap
		Bitmap mutableBitmap = mapImage.copy(Bitmap.Config.ARGB_8888, true);
		if (mutableBitmap == null)
		{
			System.out.println("mdc: bitmap copy failed");
			return;
		}
		// Doubled for Size 2 so the pin keeps its proportion on the scale=2 image.
		Bitmap pinImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_twitter_pin_yel);
		if(size == 2)
			pinImage = Bitmap.createScaledBitmap(pinImage, pinImage.getWidth()*2, pinImage.getHeight()*2, false);
		// Drawing needs the mutable copy; the pin goes at offset (1,1), the top-left corner.
		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawBitmap(pinImage, 1.0f, 1.0f, null);

		// Build the intent to open the main activity
		Intent launchIntent = new Intent(context, Terremoti.class);
		// Reuses an open main activity and clears anything above it, instead of stacking a new
		// instance.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
		        Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, launchIntent, PendingIntent.FLAG_MUTABLE);
		
        // Every widget gets the same bitmap and click action.
        for (int appWidgetId : appWidgetIds)
        {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.earthquake_map_widget);
            views.setImageViewBitmap(R.id.image_earthquake, mutableBitmap);
            views.setOnClickPendingIntent(R.id.image_earthquake, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
	}

	/**
	 * Reads one line and returns null at end of input or when fewer than 10 fields remain; fields
	 * 5, 6 and 7 are latitude, longitude and magnitude. A non-numeric field throws
	 * NumberFormatException to the caller.
	 */
	private Earthquake parseEarthquake(Scanner scanner)
	{
		String line;

		try
		{
			line = scanner.nextLine();
		}
		catch (Exception e)
		{
			return null;
		}
		// Double check if null
		if (line == null)
			return null;

		// Pattern.split drops trailing empty strings, so empty columns at the end do not count
		// toward the 10.
		String[] chunks = Pattern.compile("\t").split(line);
		if (chunks.length < 10)
			return null;

		String latString = chunks[5].trim();
		String lonString = chunks[6].trim();
		String magString = chunks[7].trim();

		Earthquake q = new Earthquake();
		q.magnitude = Float.valueOf(magString);
		q.latitude = Float.valueOf(latString);
		q.longitude = Float.valueOf(lonString);
		return q;
	}

	/**
	 * Stores the server timestamp as a string; commit writes it before returning.
	 */
	private void saveLastUpdate(SharedPreferences settings, long lastUpdate)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getString(R.string.widget_last_update), String.valueOf(lastUpdate));
		editor.commit();
	}
	/**
	 * Static, so it outlives one service instance within the process; whenever non-null it has
	 * length 3.
	 */
	static Earthquake[] cachedEarthquakes;

	/**
	 * Returns up to three quakes, newest first from the database, otherwise from the server file,
	 * falling back to the cache.
	 */
	Earthquake[] loadEarthquakes()
	{
		Context context = getApplicationContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// Try to update widgets with data from the database
		boolean widgetUpdated = false;
		// Newest rows first; columns 3, 4 and 6 are read as latitude, longitude and magnitude.
		Cursor cursor = context.getContentResolver().query(TerremotiProvider.TERREMOTI_URI, null, null, null, "date_time DESC");
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				// Database rows replace the whole cache on each call that finds any.
				cachedEarthquakes = new Earthquake[3];
				int idx = 0;
				while (!cursor.isAfterLast())
				{
					float latitude = cursor.getFloat(3);
					float longitude = cursor.getFloat(4);
					float magnitude = cursor.getFloat(6);
					cachedEarthquakes[idx] = new Earthquake();
					cachedEarthquakes[idx].latitude = latitude;
					cachedEarthquakes[idx].longitude = longitude;
					cachedEarthquakes[idx].magnitude = magnitude;
					idx++;
					// Only three rows skip the server; one or two rows fall through to it with a
					// partly filled cache.
					if (idx == 3)
					{
						widgetUpdated = true;
						break;
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		// Stays 0 unless the server timestamp is read; it is the value saved at the end.
		long millis = 0;
		// If the database does not contain data just proceed with downloading from the server
		if (!widgetUpdated)
		{
			// True only when the server timestamp is newer than the saved one; a failed check
			// leaves it false.
			boolean lastEdit = false;

			try
			{
				// Check if the last update is recent
				// Add a timestamp to the url file to avoid caching
				String lastUpdateStringURL = getString(R.string.server_url) + "lastupdate146.txt";
				// The current time as a query parameter makes each request URL unique.
				URL lastUpdateURL = new URL(lastUpdateStringURL + "?_=" + System.currentTimeMillis());
				URLConnection lastUpdateConnection = lastUpdateURL.openConnection();
				lastUpdateConnection.setConnectTimeout(60000);
				lastUpdateConnection.setReadTimeout(120000);
				// Cast to a HttpURLConnection
				HttpURLConnection httpConnection = (HttpURLConnection) lastUpdateConnection;
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream in = httpConnection.getInputStream();
					
					Scanner scanner = new Scanner(in);
					
					String lastUpdateString = scanner.nextLine();

					// Default "0" means the first run treats any positive server stamp as newer;
					// e.g. saved 1000 and server 1500 set lastEdit.
					long savedDate = Long.valueOf(settings.getString(getString(R.string.widget_last_update), "0"));
					millis = Long.valueOf(lastUpdateString);
					if (millis > savedDate)
						lastEdit = true;
				}
			}
			catch (Exception exc)
			{
				System.out.println("mdc: " + exc.getMessage());
			}			
			// If the lastEdit is older then saved than just return if possible cachedEarthquakes (if initialized)
			if (!lastEdit && cachedEarthquakes != null)
				return cachedEarthquakes;

			// If this static collection is null create it
			if (cachedEarthquakes == null)
				cachedEarthquakes = new Earthquake[3];		
			// Try to download the new data
			String urlString = getResources().getString(R.string.server_url) + getResources().getString(R.string.widget_file);
			try
			{
				// Add a timestamp to the url file to avoid caching
				URL url = new URL(urlString + "?_=" + System.currentTimeMillis());
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(60000);
				urlConnection.setReadTimeout(120000);
				HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream in = httpConnection.getInputStream();						
					Scanner scanner = new Scanner(in);
					
					// Reads at most three lines; a short or bad file saves the stamp and returns
					// what was filled.
					for (int i = 0; i < 3; i++)
					{
						Earthquake q = parseEarthquake(scanner);
						if (q == null)
						{
							saveLastUpdate(settings, millis);
							return cachedEarthquakes;
						}
						cachedEarthquakes[i] = q;
					}
				}
			}
			catch (Exception exc)
			{
				System.out.println("mdc: " + exc.getMessage());
				// The stored stamp stays, so the next pass downloads again.
				return cachedEarthquakes;
			}
		}
		// Reached after three database rows, which saves 0, or after the download path, which
		// saves the server stamp.
		saveLastUpdate(settings, millis);
		return cachedEarthquakes;
	}
}
