/*
 * Receives Firebase data messages and turns the first payload value into one of three actions:
 * reload the whole quake feed, show a news notification, or merge an incremental list of quake
 * records. Quake records arrive as text split by "mdcNL" between records and "mdcTB" between
 * fields. They are parsed into QuakeEvent objects, updated or saved in the TerremotiProvider
 * content, and the strongest new one is announced if it passes the magnitude thresholds and, when
 * a user location is stored, the distance radii. All persistent state lives in the default
 * SharedPreferences: receipt time, last quake time, message text, thresholds, radius choices and
 * sound, vibration and light settings.
 */
package com.synerex.terremotiitalia.fcm;

import app.quake.QuakeEvent;

import util.DateFormats;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.synerex.terremotiitalia.R;
import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.database.TerremotiProvider;

import push.TokenStore;

import quakes.feed.EarthquakeFeed;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reassigned from NotificationManagerCompat.from(this) just before each notify, so it carries
     * nothing from one message to the next.
     */
    private NotificationManagerCompat notificationManager;

    /**
     * Only data messages are handled, and only the value of the first key the map iterator yields
     * is used; any other keys are ignored.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Verifica se il messaggio contiene un payload dati.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            String payload = "";

            Iterator it = data.keySet().iterator();
            if (it.hasNext()) {
                String key = (String)it.next();
                payload = data.get(key);
            }
            // When the map has no entries the payload stays empty, so handlePayload only records
            // the receipt time.
            onPayload(payload);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Stores the new token through TokenStore first, then calls Terremoti.subscribeToNews.
        TokenStore.saveToken(getApplicationContext(), token);
        Terremoti.subscribeToNews();
    }

    private void onPayload(String payload) {

        handlePayload(payload);

    }

    /**
     * Returns the minimum magnitude for a notification. The preference holds an integer count of
     * half-magnitude steps, and the value is returned as that count times 0.5. An old float
     * preference, if present, is converted once into the new string preference and then reset to
     * -1 so the conversion does not run again.
     */
    private float getMinMagnitude() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        float lastEditMag = -1.0F;
        float lastMinMag = 0;

        //le preferenze vengono memorizzate X2 rispetto ai valori
        lastEditMag = prefs.getFloat(getString(R.string.lastMagWhenEditKey), -1); //nb float
        if (lastEditMag > -1) {
            //converte dal vecchio formato al nuovo
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(getString(R.string.lastMagWhenEditKey), -1);
            // Example: an old value of 3.5 becomes 3.5 / 0.5 = 7, stored as "7" and read back as 7
            // * 0.5 = 3.5. The clamp keeps the step count in 0..16, which is magnitude 0.0 to 8.0.
            lastMinMag = lastEditMag / 0.5f;
            if (lastMinMag < 0) {
                lastMinMag = 0;
            } else if (lastMinMag > 16) {
                lastMinMag = 16;
            }
            editor.putString(getString(R.string.minMagnitudoKey), String.valueOf((int)lastMinMag));
            editor.commit();
        }
        // With the default "0" the threshold is 0.0, so any quake that announceLatestQuake can
        // select passes it.
        return (Integer.valueOf(prefs.getString(getString(R.string.minMagnitudoKey), "0")) * 0.5f);
    }

    private float getAlertMagnitude() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Same half-step encoding as getMinMagnitude, without the migration: a stored "9" gives
        // magnitude 4.5.
        return (Integer.valueOf(prefs.getString(getString(R.string.mindCloseMagnitudoKey), "0")) * 0.5f);
    }

    /**
     * Dispatches on the text of the payload. The receipt time is written with commit before the
     * content is checked, so it is updated for empty or unrecognised payloads as well.
     */
    private void handlePayload(String payload) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String message = payload;
        Calendar nowCal = Calendar.getInstance();
        long now = nowCal.getTimeInMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(getString(R.string.GCMreceivedKey), now);
        editor.commit();
        if (!message.isEmpty()) {
            // Needs an exact match. A payload that matches neither this nor one of the two
            // prefixes is ignored.
            if (message.compareTo("nuovoterremoto") == 0) {
                reloadQuakes();
            } else if (message.startsWith("T.I.:")) {
                // replace removes every occurrence of the marker, not only the leading one.
                message = message.replace("T.I.:", "");
                showNewsNotification(message);
            } else if (message.startsWith("TIupd:")) {
                message = message.replace("TIupd:", "");
                handleQuakeUpdate(message);
            }
        }
    }

    /**
     * Reads the stored position as integer micro-degrees. A latitude of 0 is taken to mean no
     * stored position, and the method then returns null.
     */
    private Location getUserLocation() {
        Location quakeLocation = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int lat = prefs.getInt(getResources().getString(R.string.locationLatKey), 0);
        if (lat != 0) {
            // If no longitude is stored, 12.5 degrees is used. Example: 41900000 / 1E6 gives a
            // latitude of 41.9.
            int lon = prefs.getInt(getResources().getString(R.string.locationLonKey), (int) (12.5f * 1E6f));
            float fLa = lat / 1E6f;
            float fLo = lon / 1E6f;
            quakeLocation = new Location("");
            quakeLocation.setLongitude(fLo);
            quakeLocation.setLatitude(fLa);
        }

        return quakeLocation;
    }

    private ArrayList<String> parseQuakeList(String message) throws Exception {

        // Splits the message into records on the literal "mdcNL"; empty pieces between adjacent
        // separators are dropped by Scanner.
        Scanner scanner = new Scanner(message);
        Pattern recordSeparator = Pattern.compile("mdcNL");
        scanner.useDelimiter(recordSeparator);

        ArrayList<String> quakeStrings = new ArrayList<String>();

        while (scanner.hasNext()) {
            String thisQuakeString = scanner.next();
            quakeStrings.add(thisQuakeString);
        }

        // An empty message yields no records. The exception is caught in handleQuakeUpdate, which
        // then stores nothing.
        if (quakeStrings.size() == 0) {
            throw new Exception("quake list empty");
        }

        return quakeStrings;
    }

    private long getLastQuakeTime() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long lastQuakeTime = prefs.getLong(getString(R.string.lastQuakeTimeKey), 0);

        return lastQuakeTime;
    }

    /**
     * Fields are read in fixed order: id, year, month, day, time, latitude, longitude, magnitude,
     * depth, district, country, province, town, population. A record with fewer fields throws
     * ArrayIndexOutOfBoundsException.
     */
    private QuakeEvent parseQuake(String thisQuakeString) throws ParseException {

        int index = -1;
        String[] fields = Pattern.compile("mdcTB").split(thisQuakeString);
        String id = fields[index += 1];

        String year = fields[index += 1];
        String month = fields[index += 1];
        String day = fields[index += 1];
        String date = year + "/" + month + "/" + day;

        String time = fields[index += 1];

        String lat = fields[index += 1];

        String lon = fields[index += 1];

        String mag = fields[index += 1];

        String depth = fields[index += 1];

        // Underscores in the district are turned into spaces.
        String district = fields[index += 1].replace("_", " ");

        String country = fields[index += 1];

        String province = fields[index += 1];

        String town = fields[index += 1];

        String populationText = fields[index += 1];
        // A population that is not an integer throws NumberFormatException, which aborts the whole
        // update in handleQuakeUpdate.
        int population = Integer.valueOf(populationText);

        String timeString = date + " " + time;
        // Parses "year/month/day time" with the shared DateFormats.dateTimeFormat.
        Date utcDate = DateFormats.dateTimeFormat.parse(timeString);

        Calendar timeOfQuake = Calendar.getInstance();
        timeOfQuake.setTime(utcDate);
        // Adds the device zone offset plus the current DST offset to the parsed time. Example:
        // with a zone offset of one hour and daylight saving active, 7,200,000 ms are added, so
        // 10:00 becomes 12:00.
        int offset = timeOfQuake.get(Calendar.ZONE_OFFSET) + timeOfQuake.get(Calendar.DST_OFFSET);
        timeOfQuake.add(Calendar.MILLISECOND, offset);

        utcDate = timeOfQuake.getTime();

        // Passes an empty string and -1 for the constructor positions this payload does not
        // supply.
        QuakeEvent quake = new QuakeEvent(id, utcDate, lat, lon, depth, mag, district, "", -1, country, province, town, population, -1);

        return quake;
    }

    /**
     * sceglie tra i terremoti nuovi quello di magnitudo maggiore
     * e ne esegue poi l'annuncio
     * @param quakes la lista dei terremoti
     */
    private void announceLatestQuake(ArrayList<QuakeEvent> quakes, long lastQuakeTime) {

        // Only quakes whose eventId is strictly greater than lastQuakeTime count as new. Among
        // those, the one with the highest magnitude wins. Because the comparison is strict, the
        // first of two equal magnitudes is kept, and a quake with magnitude 0 or less is never
        // chosen.
        QuakeEvent latestQuake = null;

        float magnitude = 0.0f;

        for (QuakeEvent quake : quakes) {

            if (quake.eventId > lastQuakeTime) {
                if (quake.magnitude > magnitude) {
                    magnitude = quake.magnitude;
                    latestQuake = quake;
                }
            }
        }

        //solo il terremoto nuovo di magnitudo maggiore genera la notifica

        boolean minMag = false;
        boolean mindCloseMag = false;

        if (latestQuake != null) {
            // The two thresholds are checked independently. Example: magnitude 3.0 with a minimum
            // of 3.5 and an alert threshold of 2.5 gives minMag false and mindCloseMag true, so
            // announceNewQuake is still called.
            if (latestQuake.magnitude >= getMinMagnitude()) {
                minMag = true;
            }
            if (latestQuake.magnitude >= getAlertMagnitude()) {
                mindCloseMag = true;
            }
            if (minMag || mindCloseMag) {
                announceNewQuake(latestQuake, minMag, mindCloseMag);
            }

        }
    }

    /**
     * Posts the text of a news message as a notification and refreshes the widgets.
     */
    private void showNewsNotification(String message) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // The message is saved before the enabled check, so it is kept even when notifications are
        // turned off.
        editor.putString(getString(R.string.tiMessagesKey), message);
        editor.commit();

        boolean notificationChecked = prefs.getBoolean(getString(R.string.notificationKey), true);
        if (!notificationChecked) {
            return;
        }

        // When no sound is stored, the system default notification URI string is used.
        String soundurl = prefs.getString(getString(R.string.notificationSoundKey), Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        boolean vibrateChecked = prefs.getBoolean(getString(R.string.vibrateKey), true);
        boolean lightChecked = prefs.getBoolean(getResources().getString(R.string.lightKey), true);

        notificationManager = NotificationManagerCompat.from(this);
        Intent notificationIntent = new Intent(this, Terremoti.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing Terremoti activity forward instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //int segnale di richiesta
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // News and quake notifications use the same channel id "TerremotiNewsId".
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "TerremotiNewsId")
                .setSmallIcon(R.drawable.ic_icona_notif)
                .setContentTitle(getString(R.string.messaggio_ternews))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(Color.WHITE)
                .setContentText(message)
                .setAutoCancel(true)
                ;

        notificationBuilder.setContentIntent(contentIntent);

        // The sound, vibration and light choices below are applied to the built Notification
        // through its defaults and flags fields.
        Notification notification = notificationBuilder.build();

        //suoni e vibrazioni
        if (!soundurl.equals("")) {
            //ogni nuovo utente riceverà le notifiche con il suono di default
            if (soundurl.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString())) {
                // The stored sound has three cases: an empty string turns the default sound off,
                // the system default URI turns it on, and any other string is used as a custom
                // sound URI.
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                notification.defaults &= ~Notification.DEFAULT_SOUND;
                notification.sound = Uri.parse(soundurl);
            }
        } else {
            notification.defaults &= ~Notification.DEFAULT_SOUND;
        }

        if (vibrateChecked) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            notification.defaults &= ~Notification.DEFAULT_VIBRATE;
        }

        if (lightChecked) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.WHITE;
            // The LED blinks 300 ms on and 1000 ms off.
            notification.ledOnMS = (int)(0.3 * 1000);
            notification.ledOffMS = (int)(1.0 * 1000);
        } else {
            notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Both notification paths use id 1, so a new news or quake notification replaces the one
        // already shown.
        notificationManager.notify(1, notification);

        //aggiorna il widget
        EarthquakeFeed.updateWidgets(this.getApplication());
    }

    /**
     * @param newQuake il terremoto nuovo di magnitudo maggiore tra quelli nella lista
     * @param magnitude true se la magnitudo supera la soglia minima
     * @param distance true se la magnitudo supera la soglia per i terremoti vicini
     */
    private void announceNewQuake(QuakeEvent newQuake, boolean magnitude, boolean distance) {

        // Decides whether the chosen quake is notified, then builds a title from the place and
        // magnitude and a description from the date and distance. Any exception is logged and no
        // notification is posted.
        try {
            String location = "Italia";

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean notificationChecked = prefs.getBoolean(getString(R.string.notificationKey), true);
            if (!notificationChecked) {
                return;
            }

            if (!magnitude && !distance) {
                return;
            }

            // The close-quake option defaults to off. When only the alert threshold was passed,
            // the method returns unless this option is on.
            boolean minDistanceChecked = prefs.getBoolean(getString(R.string.distanceKey), false);

            //la notifica per distanza e un'opzione disabilitata di default
            if (!magnitude && (!minDistanceChecked || !distance)) {
                return;
            }

            float couldBeDistance = 0;
            Location userLocation = getUserLocation();

            if (userLocation != null) {
                Location quakeLocation = new Location("");
                quakeLocation.setLatitude(newQuake.latitude);
                quakeLocation.setLongitude(newQuake.longitude);

                //distanza in km
                couldBeDistance = quakeLocation.distanceTo(userLocation) / 1000.0f;
                // A quake passes if it meets the minimum magnitude within the near radius, or the
                // alert threshold with the option on within the far radius. Example: at 80 km with
                // a near radius of 50 and a far radius of 100, only the alert path can succeed.
                // Without a stored location this check is skipped.
                boolean nearNotification = magnitude && couldBeDistance <= getNearRadiusKm();
                boolean farNotification = distance && minDistanceChecked && couldBeDistance <= getFarRadiusKm();
                if (!nearNotification && !farNotification) {
                    return;
                }
            }

            //se non c'e una posizione, couldBeDistance e' zero

            String soundurl = prefs.getString(getString(R.string.notificationSoundKey), Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            boolean vibrateChecked = prefs.getBoolean(getString(R.string.vibrateKey), true);
            boolean lightChecked = prefs.getBoolean(getResources().getString(R.string.lightKey), true);

            notificationManager = NotificationManagerCompat.from(this);
            Intent notificationIntent = new Intent(this, Terremoti.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            //int segnale di richiesta
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            // Builds the place label. IT gives "town province"; Italia gives "town (province)", or
            // keeps "Italia" when the town is empty; any other country is appended to the town
            // with no separator. If any of the three is null, the label is empty.
            String country = newQuake.country;
            String province = newQuake.province;
            String place = newQuake.town;
            if (place != null && province != null && country != null) {
                if (country.equals("IT")) {
                    location = place + " " + province;
                } else if (country.equals("Italia")) {
                    if (!place.equals("")) {
                        location = place + " (" + province + ")";
                    }
                } else {
                    location = place + country;
                }
            } else {
                location = "";
            }
            // Example: magnitude 3.2, town "Norcia", province "PG", country "IT" give "M:3.2
            // Norcia PG - " followed by the district.
            String title = "M:" + newQuake.magnitude + " " + location + " - " + newQuake.district;
            String description = newQuake.dateString;

            //distanza in km, una cifra decimale
            if (userLocation != null) {
                // Distance is shown only when a user location is stored. Under 1 km a fixed
                // warning is used instead of a number.
                if (couldBeDistance < 1.0f) {
                    description = description + "  dist. < 1km !!!";
                } else {
                    // Locale.US keeps a dot as the decimal separator: 12.34 km becomes "
                    // dist=12.3km".
                    description = description + String.format(Locale.US, "  dist=%.1fkm", couldBeDistance);
                }
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "TerremotiNewsId")
                    .setSmallIcon(R.drawable.ic_icona_notif)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(description))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(Color.WHITE)
                    .setContentText(description)
                    .setAutoCancel(true)
                    ;

            notificationBuilder.setContentIntent(contentIntent);

            Notification notification = notificationBuilder.build();

            //suoni e vibrazioni
            if (!soundurl.equals("")) {
                //ogni nuovo utente riceverà le notifiche con il suono di default
                if (soundurl.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString())) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                } else {
                    notification.defaults &= ~Notification.DEFAULT_SOUND;
                    notification.sound = Uri.parse(soundurl);
                }
            } else {
                notification.defaults &= ~Notification.DEFAULT_SOUND;
            }

            if (vibrateChecked) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                notification.defaults &= ~Notification.DEFAULT_VIBRATE;
            }

            if (lightChecked) {
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.ledARGB = Color.WHITE;
                notification.ledOnMS = (int)(0.3 * 1000);
                notification.ledOffMS = (int)(1.0 * 1000);
            } else {
                notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
            }

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(1, notification);
        }
        catch (Exception ex) {
            Log.e("mdc:", "announceNewQuake:" + ex.getMessage());
        }
    }

    //parse & salvataggio
    private void handleQuakeUpdate(String message) {

        // Merges an incremental list. Quakes already present in the provider are updated in place,
        // and the rest are collected as new.
        ArrayList<String> quakeStrings;
        try {
            quakeStrings = parseQuakeList(message);

            ArrayList<QuakeEvent> newQuakes = new ArrayList<QuakeEvent>();
            for (String quakeString : quakeStrings) {
                QuakeEvent quake = parseQuake(quakeString);
                if (QuakeEvent.exists(this, quake, TerremotiProvider.TERREMOTI_URI)) {
                    QuakeEvent.updateEvent(this, quake, TerremotiProvider.TERREMOTI_URI);
                } else {
                    newQuakes.add(quake);
                }
            }
            // Exactly 10 new quakes triggers a full reload instead of storing them, and no new
            // quakes means nothing more is done.
            if (newQuakes.size() == 10) {
                //10 terremoti non in cache: si ricarica l'intero elenco
                reloadQuakes();
                return;
            } else if (newQuakes.isEmpty()) {
                return;
            }
            // storeQuakes reads the first element, so it is called only with a non-empty list.
            storeQuakes(newQuakes);
        } catch (Exception e) {
            // Any parse or provider failure stops the batch. Records updated before the failure
            // stay updated.
            Log.e("mdc:", "TIupd:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs a full feed refresh, writes distances from the user location, and announces the
     * strongest quake that is newer than the stored time.
     */
    private void reloadQuakes() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // The refreshing flag is set to true and committed before refreshEvents, then set back to
        // false afterwards.
        editor.putBoolean(getString(R.string.feedRefreshingKey), true);
        editor.commit();

        // The stored time is read before the refresh, so the announcement compares the refreshed
        // list against the value from before the refresh.
        long lastQuakeTime = getLastQuakeTime();

        ArrayList<QuakeEvent> quakeList = EarthquakeFeed.refreshEvents(this.getApplication(), null);

        editor = prefs.edit();
        editor.putBoolean(getString(R.string.feedRefreshingKey), false);
        editor.commit();

        Location userLocation = getUserLocation();

        // cancelled is cleared before writeDistances; the location passed to it may be null.
        QuakeEvent.cancelled = false;
        QuakeEvent.writeDistances(this, false, userLocation);

        announceLatestQuake(quakeList, lastQuakeTime);

    }

    /**
     * Saves the new quakes, records an update message, refreshes the home screen if it is open,
     * and announces only when the first quake's eventId differs from the stored one.
     */
    private void storeQuakes(ArrayList<QuakeEvent> quakes) {

        // Read before saving, so announceLatestQuake can tell which quakes are new.
        long lastQuakeTime = getLastQuakeTime();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Location userLocation = getUserLocation();

        Calendar latestRefresh = Calendar.getInstance();

        for (QuakeEvent quake : quakes) {
            QuakeEvent.saveIfMissing(this, quake, TerremotiProvider.TERREMOTI_URI, userLocation);
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Writes the same key that showNewsNotification uses, so the last news text is replaced by
        // the update time.
        editor.putString(getString(R.string.tiMessagesKey), "Ultimo aggiornamento: " + DateFormats.dateTimeFormat.format(latestRefresh.getTime()));
        editor.commit();

        //aggiorna poi l'ultimo refresh in home
        Terremoti activity = Terremoti.instance;
        // Terremoti.instance is null when no activity is available, and the refresh is then
        // skipped.
        if (activity != null) {
            activity.refreshFragment();
        }

        //salva l'ultimo tempo del terremoto ricevuto
        //confrontandolo con l'ultimo tempo salvato per capire quelli nuovi
        //la prima volta sarà 0 (vedere "getLastQuakeTime")

        long latestQuakeTime = quakes.get(0).eventId;
        // The first element is taken as the latest quake. If its eventId equals the stored time,
        // nothing more happens: no save, no widget update and no announcement.
        if (latestQuakeTime == lastQuakeTime) {
            //pass
        } else {
            saveLastQuakeTime(latestQuakeTime);
            EarthquakeFeed.updateWidgets(this.getApplication());
            announceLatestQuake(quakes, lastQuakeTime);
        }
    }

    private void saveLastQuakeTime(long latestQuakeTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // commit writes synchronously, so the value is on disk before the next message is handled.
        editor.putLong(getString(R.string.lastQuakeTimeKey), latestQuakeTime);
        editor.commit();
    }

    //raggio in km per i terremoti vicini
    private float getNearRadiusKm() {
        // Maps the stored selection string to a radius in km. The string is looked up in
        // values_notifkmtmp, and the same index is then used in values_near, so the two arrays
        // must line up.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String[] keysSettingsNearValues = getResources().getStringArray(R.array.values_notifkmtmp);
        //converte la vecchia preferenza salvata come indice
        int previousPreference = prefs.getInt(getString(R.string.settingsKey), -1);
        // Migrates an old integer index into the string it pointed to, then resets the index to -1
        // so this happens only once.
        if (previousPreference > -1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(getString(R.string.settingsKey), -1);
            editor.putString(getString(R.string.mindCloseSelectionKey), keysSettingsNearValues[previousPreference]);
            editor.commit();
        }

        String settingsMeterString = prefs.getString(getString(R.string.mindCloseSelectionKey), getString(R.string.settings_key_near_default));

        //key settings
        String[] keysSettingsNear = getResources().getStringArray(R.array.values_notifkmtmp);

        int i = 0;
        for (i = 0; i < keysSettingsNear.length; i++) {
            if (settingsMeterString.equals(keysSettingsNear[i])) {
                break;
            }
        }
        // An unknown selection falls back to the last entry. Example: with four entries, a match
        // at index 2 gives values_near[2], and no match gives values_near[3].
        if (i >= keysSettingsNear.length) {
            i = keysSettingsNear.length - 1;
        }
        int mindCloseRadius = getResources().getIntArray(R.array.values_near)[i];
        return mindCloseRadius;
    }

    //raggio in km per i terremoti lontani
    private float getFarRadiusKm() {
        // Same lookup as getNearRadiusKm, using the far selection key and without migration.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The default value comes from the near default string.
        String settingsMeterString = prefs.getString(getString(R.string.mindFarSelectionKey), getString(R.string.settings_key_near_default));

        //key settings
        String[] keysSettingsNear = getResources().getStringArray(R.array.values_notifkmtmp);

        int i = 0;
        for (i = 0; i < keysSettingsNear.length; i++) {
            if (settingsMeterString.equals(keysSettingsNear[i])) {
                break;
            }
        }
        if (i >= keysSettingsNear.length) {
            i = keysSettingsNear.length - 1;
        }
        int mindFarRadius = getResources().getIntArray(R.array.values_near)[i];
        return mindFarRadius;
    }
}
