/*
 * Configuration screen shown when a widget is placed: it only confirms with an information dialog
 * and returns the widget id. The result is set to canceled first, a missing id finishes the
 * activity, Ok returns RESULT_OK with the id, and the negative button or dismissing the dialog
 * cancels.
 */
package com.synerex.terremotiitalia.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.synerex.terremotiitalia.R;

public class WidgetConfiguration extends Activity
{
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first so the host drops the new widget if the activity ends in any way other than
		// Ok.
		this.setResult(RESULT_CANCELED);
		this.setContentView(R.layout.widget_configuration);

		// Extras may be absent; the id then stays INVALID_APPWIDGET_ID.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			widgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();
		
		String title = "Informazione";
		String message = "";
		
		message = getString(R.string.widget_manage);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				Intent result = new Intent();
				// The host needs the same id echoed back to accept the widget.
				result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				WidgetConfiguration.this.setResult(RESULT_OK, result);
				WidgetConfiguration.this.finish();
			}
		});
		
		alertDialogBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
		{
			  @Override
			  public void onClick(final DialogInterface dialog, final int id)
			  {
				  WidgetConfiguration.this.setResult(RESULT_CANCELED);
				  WidgetConfiguration.this.finish();
			  }
		});
		
		// Back or an outside tap goes through onCancel, which cancels like the negative button.
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				WidgetConfiguration.this.setResult(RESULT_CANCELED);
				WidgetConfiguration.this.finish();
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
