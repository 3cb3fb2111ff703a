/*
 * Shares one stored quake through the Facebook app and then closes. The "reportId" extra gives the
 * row id, defaulting to -1 when it is absent. The table is current or historical, following the
 * main screen's view mode. The quake is formatted as a single Italian line with magnitude, area,
 * place, date and depth, and sent as ACTION_SEND text. A missing quake or a missing Facebook app
 * ends in a toast, and the activity finishes in every case.
 */
package com.synerex.terremotiitalia.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.quake.QuakeEvent;
import util.DateFormats;

import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.database.TerremotiProvider;

/**
 * Shares the quake named by the "reportId" extra on Facebook: its text goes to the Facebook app
 * through ACTION_SEND. Closes itself at once.
 */
public class mdcFacebookActivity extends Activity {
    static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long reportId = getIntent().getLongExtra("reportId", -1);
        // With no main screen alive, the current table is used.
        boolean current = Terremoti.instance == null || Terremoti.instance.viewMode == Terremoti.ViewMode.CURRENT;
        QuakeEvent quake = QuakeEvent.loadById(this, current ? TerremotiProvider.TERREMOTI_URI : TerremotiProvider.STORICO_URI, reportId);
        if (quake == null) {
            Toast.makeText(this, "Terremoto non trovato", Toast.LENGTH_LONG).show();
        } else {
            String text = "Terremoto M " + quake.magnitude + " - " + quake.district + " "
                    + DateFormats.joinLocation(quake.town, quake.province, quake.country) + " - "
                    + DateFormats.dateFormat.format(quake.dateTime) + " (profondit\u00e0 " + quake.depth + " km)";
            // setPackage limits the intent to the Facebook app. If that app is absent,
            // startActivity throws ActivityNotFoundException, which is caught below.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(FACEBOOK_PACKAGE)
                    .putExtra(Intent.EXTRA_TEXT, text);
            try {
                startActivity(send);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Facebook non \u00e8 installato", Toast.LENGTH_LONG).show();
            }
        }
        // The activity has no layout of its own, so it finishes whether or not the share started.
        finish();
    }
}
