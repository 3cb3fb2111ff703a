/*
 * Drives MyFirebaseMessagingService end to end under Robolectric. Each push sends an FCM
 * data-message broadcast, lets the messaging library start the service, and runs the service until
 * it stops itself. The test then checks the quakes stored through TerremotiProvider, the posted
 * notification, the preferences and the widget update broadcast. Feed reloads are served by
 * QuakeServer from TestSupport.line rows. "TIupd:" payloads carry the same rows with tabs turned
 * into mdcTB and rows joined by mdcNL. setUp clears the app's statics, and distances are measured
 * to a fixed home point kept in preferences as microdegrees.
 */
package com.synerex.terremotiitalia.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.provider.FirebaseInitProvider;
import com.synerex.terremotiitalia.R;
import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.TestSupport;
import com.synerex.terremotiitalia.database.TerremotiProvider;
import com.synerex.terremotiitalia.widget.WidgetText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.quake.QuakeEvent;
import quakes.feed.EarthquakeFeed;
import stubs.QuakeServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * This is the action of the broadcast that carries an incoming FCM message.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * The home point for distance checks; setHome stores it as integer microdegrees, so 41.9028
     * becomes 41902800.
     */
    private static final double HOME_LAT = 41.9028, HOME_LON = 12.4964;

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = app.getSystemService(NotificationManager.class);
        // These statics can outlive a test in the same JVM, so they are reset here to keep an
        // earlier test's instance, location, or cancelled and updating flags from steering this
        // one.
        Terremoti.instance = null;
        Terremoti.lastLocation = null;
        QuakeEvent.cancelled = false;
        QuakeEvent.updating = false;
        EarthquakeFeed.cancelDownload = false;
    }

    private Intent fcmMessage(String payload) {
        // The payload travels in the "message" extra, and "from" names the news topic as the
        // sender.
        return new Intent(RECEIVE).setPackage(app.getPackageName()).putExtra("from", "/topics/news").putExtra("message", payload);
    }

    /** FCM's part: Play services broadcasts a high-priority data message to the app's receiver. */
    private void push(String payload) {
        // Cancelling first lets notified() see only what this push posted, or null when it posted
        // nothing.
        notifications.cancelAll();
        app.sendBroadcast(fcmMessage(payload).addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        // sendBroadcast only queues the delivery; runStartedService carries it through to the
        // service's end.
        runStartedService();
    }

    /**
     * The library queued the message and started the service with MESSAGING_EVENT; Android (here the
     * test) creates the service and runs the start command; the library hands the message on off the
     * main thread and stops the service.
     */
    private void runStartedService() {
        // The start request appears only once the receiver has run on the main looper, so the
        // looper is pumped until one is queued.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.google.firebase.MESSAGING_EVENT", start.getAction());
        assertEquals(MyFirebaseMessagingService.class.getName(), start.getComponent().getClassName());
        MyFirebaseMessagingService service =
                Robolectric.buildService(MyFirebaseMessagingService.class, start).create().startCommand(0, 1).get();
        // Waiting for stopSelf means the off-thread handling is over, so the assertions after push
        // see its database writes and notification.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The posted notification's title, or null when none was posted. */
    private String notified() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Only the first notification is read; push cancels everything before each message, so it
        // belongs to that message.
        return all.isEmpty() ? null : all.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    private String text() {
        // This assumes a notification was posted; with none, get(0) throws.
        return shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void setHome(boolean on) {
        // Switching the home off stores 0 for both coordinates, which the tests treat as no home
        // location.
        prefs.edit().putInt(app.getString(R.string.locationLatKey), on ? (int) (HOME_LAT * 1E6) : 0)
                .putInt(app.getString(R.string.locationLonKey), on ? (int) (HOME_LON * 1E6) : 0).commit();
    }

    private static String distanceText(double lat, double lon) {
        float[] metres = new float[1];
        // Builds the suffix the service is expected to append: both points as floats into
        // Location.distanceBetween, metres to km with one decimal, after two spaces, in the form "
        // dist=N.Nkm".
        Location.distanceBetween((float) lat, (float) lon, (float) HOME_LAT, (float) HOME_LON, metres);
        return String.format(Locale.US, "  dist=%.1fkm", metres[0] / 1000f);
    }

    /** A "TIupd:" record: the feed line's fields joined by "mdcTB". */
    private static String record(long id, double lat, double lon, double magnitude, String town) {
        // The hours ago (1), the province RM and the population 1000 are fixed; each mdcTB stands
        // where the feed line had a tab.
        return TestSupport.line(id, 1, lat, lon, magnitude, town, "RM", 1000).replace("\t", "mdcTB");
    }

    /** "EventId Mmagnitude distance" of the stored current quakes. */
    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        // Rows are sorted by EventId so the expected lists compare in a fixed order, independent
        // of the provider's date order.
        try (Cursor c = app.getContentResolver().query(TerremotiProvider.TERREMOTI_URI, null, null, null, "EventId")) {
            while (c.moveToNext()) {
                int distance = c.getColumnIndexOrThrow("distance");
                rows.add(c.getLong(c.getColumnIndexOrThrow("EventId")) + " M" + c.getFloat(c.getColumnIndexOrThrow("magnitude"))
                        + (c.isNull(distance) ? "" : String.format(Locale.US, " %.0fkm", c.getFloat(distance))));
            }
        }
        return rows;
    }

    private boolean widgetsTold() {
        // Looks through every broadcast sent so far in the test for an APPWIDGET_UPDATE addressed
        // explicitly to WidgetText.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                && i.getComponent().getClassName().equals(WidgetText.class.getName()));
    }

    @Test
    public void newQuakeMessageReloadsFeedAndNotifiesLargestNewQuake() throws Exception {
        setHome(true);
        // lastQuakeTimeKey holds the highest EventId already announced, here 100.
        prefs.edit().putLong(app.getString(R.string.lastQuakeTimeKey), 100).commit();
        // The server serves ids 100 to 102, from 3 hours ago to 1 hour ago; it is stopped in
        // finally so the port is free for the next test.
        QuakeServer server = TestSupport.server(Arrays.asList(
                TestSupport.line(102, 1, 42.0, 12.5, 3.0, "Tivoli", "RM", 50000),
                TestSupport.line(101, 2, 42.35, 12.5, 4.0, "Rieti", "RI", 47000),
                TestSupport.line(100, 3, 42.1, 12.5, 5.0, "Fiano", "RM", 8000)));
        try {
            // The nuovoterremoto message carries no quake data: the feed is downloaded and stored
            // with distances to the home point.
            push("nuovoterremoto");
            assertEquals(Arrays.asList("100 M5.0 22km", "101 M4.0 50km", "102 M3.0 11km"), stored());
            // 100 is not above the last id seen: the largest new one is 101
            assertEquals("M:4.0 Rieti RI - Rieti area", notified());
            // The text is the quake's date and time followed by the distance suffix; the dots are
            // escaped so the regex matches them literally.
            assertTrue(text(), text().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d" + distanceText(42.35, 12.5).replace(".", "\\.")));
            assertTrue(widgetsTold());
            // the reload keeps the highest id: the same feed announced again notifies nothing
            push("nuovoterremoto");
            assertNull(notified());
        } finally {
            server.stop();
        }
    }

    @Test
    public void newsMessageIsStoredAndNotified() {
        // A custom sound URI and vibration off must show on the news notification itself, not as
        // defaults.
        prefs.edit().putString(app.getString(R.string.notificationSoundKey), "content://media/internal/audio/media/7")
                .putBoolean(app.getString(R.string.vibrateKey), false).commit();
        // The "T.I.:" prefix marks a news message: the rest is saved under tiMessagesKey and shown
        // as the text under a fixed title on the news channel.
        push("T.I.:Nuova versione disponibile");
        assertEquals("Nuova versione disponibile", prefs.getString(app.getString(R.string.tiMessagesKey), null));
        Notification news = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("TerremotiNewsId", news.getChannelId());
        assertEquals(app.getString(R.string.messaggio_ternews), notified());
        assertEquals("Nuova versione disponibile", text());
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), news.sound);
        // Neither the default sound nor the default vibration may be set, while the lights flag
        // must be.
        assertEquals(0, news.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertTrue((news.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertTrue(widgetsTold());

        // With notifications off, the news text is still stored but nothing is posted.
        prefs.edit().putBoolean(app.getString(R.string.notificationKey), false).commit();
        push("T.I.:Solo testo");
        assertEquals("Solo testo", prefs.getString(app.getString(R.string.tiMessagesKey), null));
        assertNull(notified());
    }

    @Test
    public void quakeListMessageUpdatesKnownStoresNewAndNotifies() {
        setHome(true);
        String tivoli = record(202, 42.0, 12.5, 3.5, "Tivoli");
        // Two new records, 202 and 201, each arrive with distances to the home point.
        push("TIupd:" + tivoli + "mdcNL" + record(201, 42.35, 12.5, 2.5, "Rieti"));
        assertEquals(Arrays.asList("201 M2.5 50km", "202 M3.5 11km"), stored());
        // the record's time is stored to the second, as the feed stores the same quake
        try (Cursor c = app.getContentResolver().query(TerremotiProvider.TERREMOTI_URI, null, "EventId = 202", null, null)) {
            c.moveToFirst();
            // Column 2 must match the time EarthquakeFeed.parseEvent gives for the same line, so a
            // quake pushed as a record and one later loaded from the feed carry equal
            // milliseconds.
            assertEquals(EarthquakeFeed.parseEvent(tivoli.replace("mdcTB", "\t")).dateTime.getTime(), c.getLong(2));
        }
        // The highest id in the batch becomes the last announced id, and that quake is the one
        // notified.
        assertEquals(202, prefs.getLong(app.getString(R.string.lastQuakeTimeKey), 0));
        assertEquals("M:3.5 Tivoli RM - Tivoli area", notified());
        assertTrue(text().endsWith(distanceText(42.0, 12.5)));
        assertTrue(widgetsTold());

        // Known id 202 is updated in place to M3.9, while the new id 203, at the home point, is
        // the one notified.
        push("TIupd:" + record(203, HOME_LAT, HOME_LON, 2.0, "Roma") + "mdcNL" + record(202, 42.0, 12.5, 3.9, "Tivoli"));
        assertEquals(Arrays.asList("201 M2.5 50km", "202 M3.9 11km", "203 M2.0 0km"), stored());
        assertEquals("M:2.0 Roma RM - Roma area", notified());
        // Under 1 km the text ends with a fixed warning instead of a km figure.
        assertTrue(text().endsWith("  dist. < 1km !!!"));

        // a malformed record ends the batch: the update before it stays, nothing new is stored
        push("TIupd:" + record(202, 42.0, 12.5, 4.2, "Tivoli") + "mdcNL" + record(204, 42.0, 12.5, 3.0, "Tivoli")
                + "mdcNL204mdcTB2024");
        // 204 is expected to be missing although it comes before the bad record, while the change
        // to the known 202 came through.
        assertEquals(Arrays.asList("201 M2.5 50km", "202 M4.2 11km", "203 M2.0 0km"), stored());
        assertNull(notified());
    }

    @Test
    public void tenNewQuakesReloadTheWholeFeed() throws Exception {
        // The feed holds ids 301 and 302, unlike the pushed records, so the stored list shows
        // whether the feed or the message was used.
        QuakeServer server = TestSupport.server(Arrays.asList(
                TestSupport.line(302, 1, 42.0, 12.5, 2.8, "Tivoli", "RM", 50000),
                TestSupport.line(301, 2, 42.35, 12.5, 3.1, "Rieti", "RI", 47000)));
        try {
            StringBuilder ten = new StringBuilder("TIupd:");
            // Builds ten records, ids 410 down to 401, with mdcNL between them but not after the
            // last.
            for (int id = 410; id > 400; id--) {
                ten.append(record(id, 42.0, 12.5, 4.0, "Tivoli")).append(id > 401 ? "mdcNL" : "");
            }
            push(ten.toString());
            // With ten records the message's rows are not stored; the feed is reloaded instead,
            // without distances because no home is set here.
            assertEquals(Arrays.asList("301 M3.1", "302 M2.8"), stored());
            // The larger of the feed's new quakes, 301 at M3.1, is notified.
            assertEquals("M:3.1 Rieti RI - Rieti area", notified());

            // Cutting at the last mdcNL leaves nine records, 410 to 402, which are stored beside
            // the two feed rows, making 11.
            push(ten.substring(0, ten.lastIndexOf("mdcNL")));
            assertEquals(11, stored().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void thresholdsAndRadiiDecideTheQuakeNotification() {
        setHome(true);
        // the older formats: the magnitude itself as a float, the near radius as an index
        prefs.edit().putFloat(app.getString(R.string.lastMagWhenEditKey), 3.0f).putInt(app.getString(R.string.settingsKey), 2)
                .putString(app.getString(R.string.mindCloseMagnitudoKey), "4")
                .putString(app.getString(R.string.mindFarSelectionKey), "km200").commit();
        // This push makes the service read the older settings; the assertions below expect them
        // rewritten as strings under the newer keys, with the old keys set to -1.
        push("TIupd:" + record(1, 42.0, 12.5, 3.0, "Tivoli"));
        assertEquals("M:3.0 Tivoli RM - Tivoli area", notified());
        assertEquals("6", prefs.getString(app.getString(R.string.minMagnitudoKey), null));
        assertEquals("km50", prefs.getString(app.getString(R.string.mindCloseSelectionKey), null));
        assertEquals(-1f, prefs.getFloat(app.getString(R.string.lastMagWhenEditKey), 0), 0);
        assertEquals(-1, prefs.getInt(app.getString(R.string.settingsKey), 0));

        push("TIupd:" + record(2, 42.0, 12.5, 2.9, "Tivoli")); // below the minimum, second alert off
        assertNull(notified());
        push("TIupd:" + record(3, 43.25, 12.5, 3.5, "Cagli")); // 150 km: beyond the near radius
        assertNull(notified());

        // From here the far-radius alert, set to km200, is switched on as well.
        prefs.edit().putBoolean(app.getString(R.string.distanceKey), true).commit();
        push("TIupd:" + record(4, 43.25, 12.5, 2.5, "Cagli")); // close-alert magnitude within the far radius
        assertEquals("M:2.5 Cagli RM - Cagli area", notified());
        push("TIupd:" + record(5, 44.6, 12.5, 2.5, "Cesena")); // 300 km: beyond the far radius
        assertNull(notified());
        push("TIupd:" + record(6, 42.0, 12.5, 1.5, "Tivoli")); // below both thresholds
        assertNull(notified());

        setHome(false); // no home location: no distance check, no distance in the text
        push("TIupd:" + record(7, 44.6, 12.5, 3.5, "Cesena"));
        assertEquals("M:3.5 Cesena RM - Cesena area", notified());
        assertTrue(text(), text().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));

        prefs.edit().putBoolean(app.getString(R.string.notificationKey), false).commit();
        // With notifications off, even an M5.0 near home posts nothing.
        push("TIupd:" + record(8, 42.0, 12.5, 5.0, "Tivoli"));
        assertNull(notified());
    }

    private static List<String> topicOperations(SharedPreferences topics) {
        // Reads the Firebase library's pending topic operations as a comma-separated queue; an
        // empty store gives a list holding one empty string.
        return Arrays.asList(topics.getString("topic_operation_queue", "").split(","));
    }

    @Test
    public void newTokenIsKeptAndNewsSubscribed() {
        // the host's part at process start: Android runs the manifest's FirebaseInitProvider, which
        // reads the app's Firebase settings (the library's statics may hold an earlier test's app)
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // the library hands a new token on to the service it binds (target SDK 26+); Android creates
        // the bound service, as Robolectric does with real bound services on
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            // The NEW_TOKEN intent is handed straight to FcmBroadcastProcessor, bypassing any
            // receiver.
            new FcmBroadcastProcessor(app).process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
            // The service is expected to keep the token under registration_id in the default
            // preferences.
            TestSupport.waitFor(() -> "token-1".equals(prefs.getString("registration_id", null)));
            // no network (nor Play services) here: the subscription stays queued in the library's store
            SharedPreferences topics = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
            // One queued subscribe to news is expected per token.
            TestSupport.waitFor(() -> topicOperations(topics).equals(Arrays.asList("S!news")));

            // news keep arriving with notifications off: a new token subscribes again
            prefs.edit().putBoolean(app.getString(R.string.notificationKey), false).commit();
            new FcmBroadcastProcessor(app).process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
            // The second token adds a second subscribe entry rather than replacing the first.
            TestSupport.waitFor(() -> topicOperations(topics).equals(Arrays.asList("S!news", "S!news")));
        } finally {
            // The property is global to the JVM, so it is cleared even when an assertion fails,
            // leaving later tests with the default service binding.
            System.clearProperty("robolectric.bindRealServices");
        }
    }
}
