/*
 * Shows the newest earthquake row from the content provider as text in each widget. Shown are a
 * coloured magnitude, a day label, the time, the joined location, column 12 in the depth view, and
 * a coloured distance. Refresh broadcasts and system updates both rebuild every instance, and each
 * tap opens the main activity. Width changes only toggle column visibility, through a partial
 * update. With no rows, the views get only the click action and visibility.
 */
package com.synerex.terremotiitalia.widget;

import util.DateFormats;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.synerex.terremotiitalia.R;
import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.database.TerremotiProvider;

import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("deprecation")
public class WidgetText extends AppWidgetProvider
{
	/**
	 * The widget's minimum width in dp picks the columns: fewer than 2 cells hides update_tv,
	 * fewer than 3 hides text.
	 */
	private void updateColumnVisibility(AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews)
	{
		Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
		int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int colWidth = cellsForSize(minWidth);
		if(colWidth < 2)
			remoteViews.setViewVisibility(R.id.update_tv, View.INVISIBLE);
		else
			remoteViews.setViewVisibility(R.id.update_tv, View.VISIBLE);

		if(colWidth < 3)
			remoteViews.setViewVisibility(R.id.text, View.INVISIBLE);
		else
			remoteViews.setViewVisibility(R.id.text, View.VISIBLE);
	}
	
	/**
	 * Returns the largest n, at least 1, with 70n - 30 below dp, counting dp equal to a boundary
	 * as the lower n; e.g. 110 gives 1, 180 gives 2, 250 gives 3.
	 */
	private static int cellsForSize(int dp)
	{
		int row = 2;
		while (70 * row - 30 < dp)
			row++;

		return row - 1;
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions)
	{
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.earthquake_text_widget);

		updateColumnVisibility(appWidgetManager, appWidgetId, remoteViews);

		// Partial update changes only visibility and keeps the texts already shown.
		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if (intent.getAction().equals("com.synerex.terremotiitalia.ACTION_REFRESH_EARTHQUAKE_WIDGET"))
		{
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WidgetText.class
					.getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			updateWidgets(context, appWidgetManager, appWidgetIds);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}

	private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// No problem if there are no widgets on the home screen.
		if (appWidgetIds.length == 0)
			return;
		Log.d("mdc:", "WidgetText.update");
		Calendar c = Calendar.getInstance();
		// Build the intent to open the main activity
		Intent launchIntent = new Intent(context, Terremoti.class);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
		        Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, launchIntent, PendingIntent.FLAG_MUTABLE);

		// When no data is found
		String day	= "";
		float magnitude = -1.0f;
		String time = "";
		String where = "";
		String population = "";
		float distance = 0;
		String distanceText = "d.";
		// Try to query earthquakes database
		ContentResolver cr = context.getContentResolver();

		// Newest first; only the first row is used.
		Cursor cursor = cr.query(TerremotiProvider.TERREMOTI_URI, null, null, null, "date_time DESC");
		if (cursor != null && !cursor.moveToFirst())
		{
			// Empty result: keep the no data values
			cursor.close();
			cursor = null;
		}
		if (cursor != null)
		{
			// Get the magnitude of the first item in the database
			magnitude = cursor.getFloat(6);
			// Column 2 holds the time in milliseconds.
			Date date = new Date(cursor.getLong(2));
			
			Calendar earthquakeDate = Calendar.getInstance();
			earthquakeDate.setTime(date);
			
			// Same day of the month as now: use the label for today
			if(earthquakeDate.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH))
				day	= context.getString(R.string.time_tonight);
			else
			{
				day = DateFormats.dateFormat.format(earthquakeDate.getTime());
				
				// Moves the date one day forward; if it then matches today, the quake was
				// yesterday.
				earthquakeDate.add (Calendar.DAY_OF_MONTH, 1);
				// Check if the earthquake was the day before
				if(earthquakeDate.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH))
				{
					day	= context.getString(R.string.time_midnight);
				}
			}
			// Adding a day leaves the time of day unchanged.
			time		= DateFormats.timeFormat.format(earthquakeDate.getTime());
			where 		= DateFormats.joinLocation(cursor.getString(10), cursor.getString(9), cursor.getString(8));
			population	= String.valueOf(cursor.getInt(12));
			// Distance in km (0 means not evaluated)
			try
			{
				// A zero or unreadable distance shows "d. nd"; otherwise the cast truncates, e.g.
				// 37.8 gives "d.37km".
				distance = cursor.getFloat(11);
				if(distance == 0)
					throw new Exception("to be evaluated");
				distanceText = "d." + String.valueOf((int)distance) + "km";
			}
			catch(Exception e)
			{
				distanceText = "d." + " nd";
			}

			cursor.close();
		}

		// Visibility is set per widget, since each instance can have its own width.
		for (int appWidgetId : appWidgetIds)
		{
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.earthquake_text_widget);

			// set the click behavior
			remoteViews.setOnClickPendingIntent(R.id.map_container, pendingIntent);

			updateColumnVisibility(appWidgetManager, appWidgetId, remoteViews);

			// If data was found proceed to update the views
			if (magnitude > 0)
			{
				// Set the magnitude value
				remoteViews.setTextViewText(R.id.text_magnitude, String.valueOf(magnitude));
				// Update color of the magnitude text
				if (magnitude < 3)
					remoteViews.setTextColor(R.id.text_magnitude, Color.YELLOW);
				else if (magnitude < 4)
					remoteViews.setTextColor(R.id.text_magnitude, Color.rgb(255, 192, 0));
				else if (magnitude < 6)
					remoteViews.setTextColor(R.id.text_magnitude, Color.rgb(255, 128, 0));
				else
					remoteViews.setTextColor(R.id.text_magnitude, Color.RED);

				remoteViews.setTextViewText(R.id.date,	day);
				remoteViews.setTextViewText(R.id.time,	time);
				remoteViews.setTextViewText(R.id.location, where);
				remoteViews.setTextViewText(R.id.depth,		population);
				remoteViews.setTextViewText(R.id.distance, distanceText);
				// Color the distance text
				if(distance > 0)
				{
					// Nearer is warmer: under 50 km orange, under 150 km yellow, otherwise white;
					// e.g. 37.8 is orange.
					if(distance < 50)
						remoteViews.setTextColor(R.id.distance, Color.rgb(255, 128, 0));
					else if(distance < 150)
						remoteViews.setTextColor(R.id.distance, Color.YELLOW);
					else
						remoteViews.setTextColor(R.id.distance, Color.WHITE);
				}
				else
					remoteViews.setTextColor(R.id.distance, Color.WHITE);
			}
			// Update the widget
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

		}
	}
}
