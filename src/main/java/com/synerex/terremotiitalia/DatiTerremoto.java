/*
 * Shows the details of one earthquake and lets the user share it or send it back to the map.
 * onCreate reads the event id from the launching intent and queries the current or historical
 * table, as chosen by Terremoti.instance.viewMode. It then fills the text views and wires the
 * buttons. The id, latitude and longitude kept in fields are what the click handlers and menu
 * actions read later, so those actions rely on onCreate having run first. sendEmail and sendSms
 * reload the same row as a QuakeEvent and hand a formatted text to another app.
 */
package com.synerex.terremotiitalia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.quake.QuakeEvent;
import util.DateFormats;

import com.synerex.terremotiitalia.database.TerremotiProvider;
import com.synerex.terremotiitalia.social.mdcFacebookActivity;

import java.util.Date;

public class DatiTerremoto extends AppCompatActivity {
  /**
   * Coordinates read from the cursor row, kept as fields so the map button can return them to the
   * caller.
   */
  float longitude;
  float latitude;
  /**
   * Row id of the shown event. It stays -1 until onCreate reads the "eventid" extra, and the
   * share, email and SMS actions reuse it.
   */
  long eventId=-1;

  /**
   * Builds a plain-text description of the quake and offers it through a chooser for ACTION_SEND.
   * If the row cannot be loaded, it only shows a database error.
   */
  private void sendEmail() {
    // recupera il terremoto
    QuakeEvent quake=QuakeEvent.loadById(this,Terremoti.instance.viewMode==Terremoti.ViewMode.CURRENT?TerremotiProvider.TERREMOTI_URI:TerremotiProvider.STORICO_URI, eventId);
    if (quake==null) {
      DateFormats.showError(this,R.string.error, R.string.error_database);
      return;
    }
    // The location starts from the district, and a suffix is added only when country, province and
    // town are all non-null. Example: country "it", town "Norcia" and province "PG" give district
    // + " - Norcia PG", while country "IT" with an empty town gives district + " - Italia".
    String loc=quake.district;
    if (quake.country!=null && quake.province!=null && quake.town!=null) {
      if (quake.country.toUpperCase().equals("IT") || quake.country.toLowerCase().equals("italia")) {
        if (!quake.town.equals("")) {
          loc+=" - "+quake.town+" "+quake.province;   
        } else {
          loc+=" - Italia";  
        }
      } else { 
        if (!quake.country.equals("")) {
          loc+=" - "+quake.country;  
        }  
      }
    }
    String emailBody ="Si \u00e8 verificato un terremoto:\n"
                     +loc+"\n"
                     +"Magnitudo: "+quake.magnitude+"\n"
                     +"Ora italiana: "+DateFormats.timeFormat.format(quake.dateTime)+"\n"
                     +"Profondit\u00e0: "+quake.depth+" Km\n"
                     +"Latitudine: "+quake.latitude+"\n"
                     +"Longitudine: "+quake.longitude+"\n"
                     +(quake.nearbyPopulation>-1?"Popolazione nel raggio di 20km: "+quake.nearbyPopulation+"\n":"")
                     +"\n\nda Terremoti Italia, l'applicazione per Android (https://play.google.com/store/apps/details?id=com.synerex.terremotiitalia)";
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, "Email da Terremoti Italia");
    intent.putExtra(Intent.EXTRA_TEXT, emailBody);
    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_email)));
  }
  
  /**
   * Composes a short SMS from the district, magnitude and date, plus whichever of town, province
   * and country are non-empty. It then opens the messaging app with the text prefilled.
   */
  private void sendSms() {
	  
	QuakeEvent quake=QuakeEvent.loadById(this,Terremoti.instance.viewMode==Terremoti.ViewMode.CURRENT?TerremotiProvider.TERREMOTI_URI:TerremotiProvider.STORICO_URI, eventId);
    if (quake==null) {
      DateFormats.showError(this,R.string.error, R.string.error_database);
      return;
    }

    String smsBody="SISMA:"+quake.district;
    smsBody+=" Mag."+quake.magnitude;
    Date dt=quake.dateTime;
    smsBody+=" "+DateFormats.dateFormat.format(dt);
    String place=quake.town;
    if (place!=null && place.length()>0)
      smsBody+=" "+place+" ";
    place=quake.province;
    if (place!=null && place.length()>0)
      smsBody+=" "+place+" ";
    place=quake.country;
    if (place!=null && place.length()>0)
      smsBody+=" "+place+" ";
    
    // tronca il testo per restare entro i 160 caratteri di un SMS
    String app=" #TerremotiItalia "+getString(R.string.app_website);
    // When the body would push the total past 160 characters, it is cut to leave room for "..."
    // and the app tag. Example: with a 40-character tag, a 130-character body exceeds 120, so it
    // is cut to 116 characters plus "..." (119), and the tag brings the total to 159.
    if (smsBody.length()>160-app.length())
      smsBody=smsBody.substring(0,160-4-app.length())+"...";
    smsBody+=app;
    
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.putExtra("sms_body", smsBody);
    intent.setType("vnd.android-dir/mms-sms");
    
    // If no app handles this type, startActivity throws, and the user gets a message instead of a
    // crash.
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException aex) {
      DateFormats.showMessage(this,"Attenzione", "Non \u00e8 stata trovata nessuna applicazione per spedire SMS su questo dispositivo");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.datiterremoto);

    Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
    setSupportActionBar(myToolbar);

    ActionBar actionBar=getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    // The caller must pass the row id under "eventid". If the bundle exists but lacks the key,
    // getLong yields 0.
    Bundle b=getIntent().getExtras();
    eventId=b.getLong("eventid");
    
    TextView tvLat=(TextView)findViewById(R.id.terremoto_lat);
    TextView tvLon=(TextView)findViewById(R.id.terremoto_lon);
    TextView tvMag=(TextView)findViewById(R.id.terremoto_mag);
    TextView tvDepth=(TextView)findViewById(R.id.terremoto_depth);
    TextView tvInfo=(TextView)findViewById(R.id.terremoto_info);
    TextView tvPlace=(TextView)findViewById(R.id.terremoto_place);
    TextView tvTime=(TextView)findViewById(R.id.terremoto_time);
    TextView tvPopulation=(TextView)findViewById(R.id.terremoto_population);

    // Uses the same table selection as sendEmail and sendSms, so all three read the same row.
    Uri tableUri=(Terremoti.instance.viewMode==Terremoti.ViewMode.CURRENT?TerremotiProvider.TERREMOTI_URI:TerremotiProvider.STORICO_URI);
    Cursor c=getContentResolver().query(tableUri, null, "_id = " + eventId, null, null);

    // Column indices are positional: 1 event code, 2 time in milliseconds, 3 latitude, 4
    // longitude, 5 depth, 6 magnitude, 7 region, 8 country, 9 province, 10 town, 12 population.
    if (c.getCount()>0) {
      if (c.moveToFirst()) {

        latitude=c.getFloat(3);
        tvLat.setText(String.valueOf(latitude));

        longitude=c.getFloat(4);
        tvLon.setText(String.valueOf(longitude));

        float depth=c.getFloat(5);
        tvDepth.setText(String.valueOf(depth));

        float magnitude=c.getFloat(6);
        tvMag.setText(String.valueOf(magnitude));

        // location collects a web search query. Each non-empty town, province and country is
        // appended with a trailing '+', and the short date is added last for the map button. The
        // same parts joined with spaces form the place label.
        String location="https://www.google.it/search?q=terremoto+";
        String addr0="";
        String addr1="";
        String addr2="";

        String addr=c.getString(10); // Town
        if (addr!=null) {
          if (addr.length()>0) {
            location+=addr+"+";
            addr0=addr+" ";
          }
        }

        addr=c.getString(9); // Province
        if (addr!=null) {
          if (addr.length()>0) {
            location+=addr+"+";
            addr1=addr+" ";
          }
        }

        addr=c.getString(8); // Country
        if (addr!=null) {
          if (addr.length()>0) {
            location+=addr+"+";
            addr2=addr+" ";
          }
        }

        tvPlace.setText(addr0+addr1+addr2);

        // Display Quake info
        final String region=c.getString(7);
        tvInfo.setText(region);

        Date date=new Date(c.getLong(2));
        final String time=DateFormats.timeFormat.format(date);
        final String gTerremoto=location+DateFormats.shortDateFormat.format(date);
        tvTime.setText(time);

        // A value of -1 or less is shown as "n.d".
        int popolazione=c.getInt(12);
        String sPopolazione="";

        if (popolazione>-1)
          sPopolazione+=popolazione;
        else
          sPopolazione+="n.d";
        tvPopulation.setText(sPopolazione);

        Button sulMappa=(Button)findViewById(R.id.btn_terremoto_sulla_mappa) ;
        sulMappa.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse(gTerremoto));
              startActivity(intent);
            } catch (Exception ex) {
              DateFormats.showError(DatiTerremoto.this,R.string.ouch,R.string.cannot_start_web);
            }
          }
        });

        Button alCentro=(Button)findViewById(R.id.btn_terremoto_al_centro);
        alCentro.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Hands the coordinates and id back to the launching activity with RESULT_OK and
            // closes this screen.
            Intent intent=new Intent();
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("eventid", eventId);
            setResult(Activity.RESULT_OK, intent);
            finish();
          }
        });

        final Button shakemap=(Button)findViewById(R.id.btn_shakemap);
        // The shakemap button is hidden for magnitudes below 3. Otherwise it opens an intensity
        // image whose address embeds the event code from column 1.
        if (magnitude<3) {
          shakemap.setVisibility(View.GONE);
        } else {
          final String eventCode=String.valueOf(c.getInt(1));
          shakemap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              try {
                String link="http://shakemap.ingv.it/data/"+eventCode+"/current/products/intensity.jpg";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                startActivity(intent);
              } catch (Exception ex) {
                DateFormats.showError(DatiTerremoto.this,R.string.ouch,R.string.cannot_show_shakemap);
              }    
            }
          });
        }

        // Mostra il tasto Home nella Toolbar e imposta il titolo
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.details));
      }
    }
    // The cursor is closed whether or not a row was found. With no row, the views stay empty and
    // the title is not set.
    c.close();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater=getMenuInflater();
    inflater.inflate(R.menu.datiterremoto_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Share opens the social activity with the id as "reportId", while mail and SMS rebuild their
    // text from the row. Any other item goes to the superclass.
    switch (item.getItemId()) {
      case R.id.action_share:
        Intent i2 = new Intent(this, mdcFacebookActivity.class);
        i2.putExtra("reportId",eventId);
        startActivity(i2);
        return true;
      case R.id.action_send_mail:
        sendEmail();
        return true;
      case R.id.action_send_sms:
        sendSms();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
