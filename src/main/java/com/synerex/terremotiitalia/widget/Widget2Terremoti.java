/*
 * Handles the larger map widget, sending its updates to UpdateWidgetListenableWorker through
 * WorkManager with Size 2. Refresh broadcasts and system updates both call enqueueUpdate, which
 * queues a one-time job under a unique name and then clears the widget2_enabled preference.
 * onEnabled sets that flag true. While the flag is false, onUpdate pushes the bitmap kept at index
 * 1 of the worker's widgetBitmaps instead of queueing new work.
 */
package com.synerex.terremotiitalia.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.synerex.terremotiitalia.R;

import java.util.concurrent.TimeUnit;

public class Widget2Terremoti extends AppWidgetProvider
{
	public static int[] widgetIds = {-1};
	public static int updateCount = 0;

	/**
	 * An empty id array returns at once and leaves the flag as it is.
	 */
	public void enqueueUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
        if (appWidgetIds.length == 0)
            return;
        // The worker reads these keys: the ids to update and the size.
        Data input =
                new Data.Builder()
                        .putIntArray("appWidgetIds", appWidgetIds)
                        .putInt("Size", 2)
                        .build();
        // No constraints, so the job may run offline; if the worker asks for a retry, the delay
        // starts at 30 000 ms and grows exponentially.
        Constraints constraints =
                new Constraints.Builder()
                        .build();
        // Enqueue the job
        final OneTimeWorkRequest updateWork =
                new OneTimeWorkRequest.Builder(UpdateWidgetListenableWorker.class)
                        .setInputData(input)
                        .setBackoffCriteria(
                                BackoffPolicy.EXPONENTIAL,
                                30 * 1000,
                                TimeUnit.MILLISECONDS)
                        .setConstraints(constraints)
                        .build();

        WorkManager wm = WorkManager.getInstance(context);
        // REPLACE cancels a pending job with the same name, so rapid refreshes collapse into the
        // newest one.
        wm.enqueueUniqueWork("terremotiitalia_widget2_update", ExistingWorkPolicy.REPLACE, updateWork);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // From here on onUpdate reuses the saved bitmap until the flag is set true again.
        prefsEditor.putBoolean(context.getString(R.string.widget2_enabled), false);
        prefsEditor.commit();
    }

	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Set when the first instance of this widget is placed, so the next onUpdate queues real
        // work.
        prefsEditor.putBoolean(context.getString(R.string.widget2_enabled), true);
        prefsEditor.commit();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		// The refresh action asks for every instance of this provider, not only ids in the intent.
		if (intent.getAction().equals("com.synerex.terremotiitalia.ACTION_REFRESH_EARTHQUAKE_WIDGET2"))
		{
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), Widget2Terremoti.class
					.getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			enqueueUpdate(context, appWidgetManager, appWidgetIds);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so a missing preference still queues an update.
        boolean enabled = prefs.getBoolean(context.getString(R.string.widget2_enabled), true);
        // Enqueue a new update while the flag is set
        if (enabled) {
            enqueueUpdate(context, appWidgetManager, appWidgetIds);
        }
        // Otherwise push the last saved bitmap, if any
        else {
            // Index 1 belongs to this provider; WidgetTerremoti uses index 0.
            final Bitmap bmp = UpdateWidgetListenableWorker.widgetBitmaps[1]; // Get the last saved bitmap
            if(bmp != null)
                UpdateWidgetListenableWorker.pushWidgetUpdate(context, appWidgetIds, bmp, appWidgetManager);
        }
	}
}
