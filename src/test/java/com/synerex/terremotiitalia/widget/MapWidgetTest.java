package com.synerex.terremotiitalia.widget;

import static com.synerex.terremotiitalia.widget.WidgetTextTest.insert;
import static com.synerex.terremotiitalia.widget.WidgetTextTest.place;
import static com.synerex.terremotiitalia.widget.WidgetTextTest.send;
import static com.synerex.terremotiitalia.widget.WidgetTextTest.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.synerex.terremotiitalia.R;
import com.synerex.terremotiitalia.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.QuakeServer;

/** The map widgets: the WorkManager work and the older static-map service. The checks read pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapWidgetTest {
    static final int DOT = 0xFFE53935; // the map stand-in's marker dot
    static final String MAP = "https://maps.googleapis.com/maps/api/staticmap?";
    final Context context = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    @Before
    public void setUp() throws Exception {
        UpdateWidgetListenableWorker.cachedQuakes = null;
        UpdateWidgetService.cachedEarthquakes = null;
        Arrays.fill(UpdateWidgetListenableWorker.widgetBitmaps, null);
        // An earlier test's application stays in these singletons: drop them, then do the host's
        // part at app start, creating the startup provider that brings WorkManager up.
        for (String[] f : new String[][] {{"androidx.startup.AppInitializer", "sInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.synerex.terremotiitalia.androidx-startup");
    }

    private Bitmap image(int widget, int view) {
        View root = shadowOf(manager).getViewFor(widget);
        return root == null ? null : ((BitmapDrawable) ((ImageView) root.findViewById(view)).getDrawable()).getBitmap();
    }

    /** Waits for a pushed map (wider than the layout's 48 px icon) other than old. */
    private Bitmap newImage(int widget, Bitmap old) {
        TestSupport.waitFor(() -> image(widget, R.id.image) != null && image(widget, R.id.image) != old && image(widget, R.id.image).getWidth() > 48);
        return image(widget, R.id.image);
    }

    private void insertQuakes() {
        long now = System.currentTimeMillis();
        insert(context, now - 4 * 3600000L, 37.0, 15.0, 6.5, 0, 1);  // older than the three newest
        insert(context, now - 3 * 3600000L, 41.0, 12.0, 2.0, 0, 1);
        insert(context, now - 2 * 3600000L, 42.0, 13.0, 4.6, 0, 1);
        insert(context, now - 3600000L, 43.0, 14.0, 6.1, 0, 1);
    }

    /** Bounds {minX, minY, maxX, maxY} of the marker dots outside the icon corner. */
    private static int[] dots(Bitmap b) {
        int[] box = {b.getWidth(), b.getHeight(), -1, -1};
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if ((x > 49 || y > 49) && b.getPixel(x, y) == DOT)
                    box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
        return box;
    }

    /** The server's requests from the from-th on with this prefix, without it, the anti-cache stamp and the key. */
    private static String requests(QuakeServer server, int from, String prefix) {
        StringBuilder all = new StringBuilder();
        server.requests().stream().skip(from).filter(r -> r.startsWith(prefix)).forEach(r -> all.append(r.substring(prefix.length())).append('\n'));
        return all.toString().replaceAll("\\?_=\\d+", "").replaceAll("&key=.*", "");
    }

    private static QuakeServer server() throws Exception {
        return TestSupport.server(Arrays.asList(
                TestSupport.line(501, 3, 41.0, 12.0, 2.0, "Roma", "RM", 100),
                TestSupport.line(502, 2, 42.0, 13.0, 4.6, "Rieti", "RI", 100),
                TestSupport.line(503, 1, 43.0, 14.0, 6.1, "Ancona", "AN", 100)));
    }

    @Test
    public void updateAndRefreshDrawBothMapWidgetsFittingTheNewestQuakes() {
        insertQuakes();
        int small = place(manager, WidgetTerremoti.class, 11, 110);
        int large = place(manager, Widget2Terremoti.class, 12, 180);
        update(context, WidgetTerremoti.class, small);
        send(context, new Intent("com.synerex.terremotiitalia.ACTION_REFRESH_EARTHQUAKE_WIDGET2"));

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.terremoti200);
        Bitmap s = newImage(small, null);
        Bitmap l = newImage(large, null);
        assertEquals(110, s.getWidth());
        assertEquals(180, l.getWidth());
        assertEquals(0xFFAADAFF, l.getPixel(175, 175)); // the map stand-in's sea
        assertEquals(icon.getPixel(10, 10), s.getPixel(11, 11));
        assertEquals(icon.getPixel(47, 47), l.getPixel(95, 95)); // twice as large
        // Centred on the three newest; their 2 degrees of latitude (the tighter fit, into
        // 110 / 5 * 4 px) take a quarter of that after two notches out, 22 px, and their 2
        // degrees of longitude 16 px at that zoom. A dot's solid core is about 5 px wide.
        int[] box = dots(s);
        assertEquals(110, box[0] + box[2], 3);
        assertEquals(110, box[1] + box[3], 3);
        assertEquals(22 + 5, box[3] - box[1], 2);
        assertEquals(16 + 5, box[2] - box[0], 2);
    }

    @Test
    public void emptyTableAsksServerAndKeepsCacheWhenNothingNewer() throws Exception {
        QuakeServer server = server();
        try {
            int small = place(manager, WidgetTerremoti.class, 14, 110);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String stamp = context.getString(R.string.pref_last_update);
            String[] files = {"lastupdate146.txt\nquakes_simple.txt\n", "lastupdate146.txt\n", "lastupdate146.txt\nquakes_simple.txt\n"};
            Bitmap old = null;
            for (int run = 0; run < 3; run++) {
                if (run == 2)
                    prefs.edit().putString(stamp, "502").commit(); // an older stored stamp
                int from = server.requests().size();
                send(context, new Intent("com.synerex.terremotiitalia.ACTION_REFRESH_EARTHQUAKE_WIDGET"));
                old = newImage(small, old);
                assertEquals(files[run], requests(server, from, "/"));
                assertEquals("503", prefs.getString(stamp, null));
                assertEquals(110, dots(old)[1] + dots(old)[3], 3); // the three quakes of the file
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void oneStoredRowAndNoServerDrawThatQuake() {
        insert(context, System.currentTimeMillis(), 42.0, 13.0, 4.6, 0, 1);
        int small = place(manager, WidgetTerremoti.class, 15, 110);
        update(context, WidgetTerremoti.class, small);
        int[] box = dots(newImage(small, null));
        assertEquals(110, box[0] + box[2], 3); // at the centre
    }

    private UUID work(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().get(0).getId();
    }

    @Test
    public void enabledFlagChoosesNewWorkOrSavedBitmap() throws Exception {
        insertQuakes();
        Object[][] widgets = {{WidgetTerremoti.class, "terremotiitalia_widget_update"}, {Widget2Terremoti.class, "terremotiitalia_widget2_update"}};
        int id = 20;
        for (Object[] w : widgets) {
            Class<?> provider = (Class<?>) w[0];
            Intent enabled = new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(context, provider));
            send(context, enabled);
            int first = place(manager, provider, ++id, 110);
            update(context, provider, first);
            Bitmap drawn = newImage(first, null);
            UUID work = work((String) w[1]);

            // The flag is cleared now: an update pushes the saved bitmap and starts no work.
            int second = place(manager, provider, ++id, 110);
            update(context, provider, second);
            assertSame(drawn, image(second, R.id.image));
            assertEquals(work, work((String) w[1]));

            // Enabled again: new work replaces it.
            send(context, enabled);
            update(context, provider, second);
            newImage(second, drawn);
            assertNotEquals(work, work((String) w[1]));
        }
    }

    /** Starts UpdateWidgetService as Android does for startService with these extras. */
    private Bitmap startService(int widget, int size) {
        Intent start = new Intent(context, UpdateWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}).putExtra("Size", size);
        assertNotNull(context.getPackageManager().resolveService(start, 0)); // declared
        Robolectric.buildService(UpdateWidgetService.class, start).create().startCommand(0, 1);
        TestSupport.waitFor(() -> shadowOf(manager).getViewFor(widget) != null);
        return image(widget, R.id.image_earthquake);
    }

    @Test
    public void serviceDrawsStaticMapOfTheThreeNewestQuakes() throws Exception {
        // The static map's URL is fixed in the code: the run points the JVM's proxy at the
        // stand-in's tunnel and trusts its certificate, as a device with it installed does.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(TestSupport.PORT + 1));
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        // A widget file that breaks midway keeps the stored stamp, so the next pass downloads again.
        ServerSocket broken = TestSupport.rawServer(path -> "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n"
                + (path.equals("/lastupdate146.txt") ? "900\n" : "1\t2\t3\t4\t5\tx\t13.0\t4.6\t10\tarea\n"));
        try {
            UpdateWidgetService service = Robolectric.buildService(UpdateWidgetService.class, new Intent()
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {30})).create().startCommand(0, 1).get();
            TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        } finally {
            broken.close();
        }
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.widget_last_update), "0"));
        QuakeServer server = server();
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.startTunnel(TestSupport.PORT + 1));
            insertQuakes();
            Bitmap image = startService(place(manager, WidgetTerremoti.class, 31, 110), 1);
            assertEquals(110, image.getWidth());
            String markers = "markers=color:red%7Clabel:6%7Csize:mid%7C43.0,14.0&markers=color:orange%7Clabel:5%7Csize:mid%7C42.0,13.0"
                    + "&markers=color:yellow%7Clabel:2%7Csize:mid%7C41.0,12.0";
            assertEquals(markers + "&size=110x110&sensor=false&language=it\n", requests(server, 0, MAP));
            assertEquals("", requests(server, 0, "/")); // the table had three rows

            // Fewer than three rows: the widget file; size 2 asks for a doubled map.
            context.getContentResolver().delete(com.synerex.terremotiitalia.database.TerremotiProvider.TERREMOTI_URI, null, null);
            int from = server.requests().size();
            image = startService(place(manager, Widget2Terremoti.class, 32, 180), 2);
            assertEquals("lastupdate146.txt\nwidget.txt\n", requests(server, from, "/"));
            assertEquals(markers + "&size=125x125&sensor=false&language=it&scale=2\n", requests(server, from, MAP));
            assertEquals(250, image.getWidth());
        } finally {
            server.stop();
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
