/*
 * Checks the widget configuration screen as a launcher opens it, with the configure action and a
 * widget id in the intent. Each case builds the activity through Robolectric, acts on the alert
 * dialog it shows, and reads the result the activity set. OK must finish with RESULT_OK and hand
 * back the same id. Cancel, back and a missing id must each finish with RESULT_CANCELED.
 */
package com.synerex.terremotiitalia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationTest {
    /** What the launcher starts when a widget is placed. */
    private static WidgetConfiguration open(Intent intent) {
        // setup() runs create, start and resume, so the dialog is already showing when the test
        // reads the latest alert dialog.
        return Robolectric.buildActivity(WidgetConfiguration.class, intent).setup().get();
    }

    private static Intent configure(int id) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    @Test
    public void okReturnsTheWidgetId() {
        WidgetConfiguration activity = open(configure(42));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects may be posted to the main looper, so it is drained before finishing
        // and the result are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // -1 is the fallback only when the extra is absent, so 42 proves the id was copied into
        // the result.
        assertEquals(42, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void cancelBackAndMissingIdCancel() {
        WidgetConfiguration cancelled = open(configure(43));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        WidgetConfiguration back = open(configure(44));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Back goes through the dialog rather than the activity, so the dialog's cancel path must
        // also end the activity.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

        // With no widget id extra the activity must finish on its own, before any dialog button is
        // pressed.
        WidgetConfiguration missing = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE));
        assertTrue(missing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
    }
}
