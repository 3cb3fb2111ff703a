package com.synerex.terremotiitalia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubs.QuakeServer;

/** Shared by the tests: the stand-in server on its configured port, quake lines, waiting. */
public final class TestSupport {
    public static final int PORT = 18080;

    private TestSupport() {
    }

    /** Starts the stand-in server on a data file holding these feed lines. */
    public static QuakeServer server(List<String> lines) throws IOException {
        Path data = Files.createTempFile("quakes", ".txt");
        Files.write(data, lines, StandardCharsets.UTF_8);
        // Another run on this machine may hold the port for a few seconds: wait for it.
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return QuakeServer.start(PORT, data);
            } catch (RuntimeException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                sleep(200);
            }
        }
    }

    /** A server on the configured port answering each request with the raw HTTP text for its path, then hanging up. */
    public static ServerSocket rawServer(Function<String, String> answer) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", PORT));
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    String path = in.readLine().split("[ ?]")[1];
                    while (!in.readLine().isEmpty()) {
                        // the request's headers
                    }
                    client.getOutputStream().write(answer.apply(path).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /** A feed line for a quake that happened hoursAgo hours ago (UTC fields). */
    public static String line(long id, double hoursAgo, double lat, double lon, double magnitude,
            String town, String province, int population) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.setTimeInMillis(System.currentTimeMillis() - (long) (hoursAgo * 3600000L));
        time.set(Calendar.MILLISECOND, 0);
        return String.format(Locale.US, "%d\t%04d\t%02d\t%02d\t%02d:%02d:%02d\t%.4f\t%.4f\t%.1f\t10.0\t%s\tIT\t%s\t%s\t%d",
                id, time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND),
                lat, lon, magnitude, town.replace(' ', '_') + "_area", province, town, population);
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher intent the manifest declares. */
    public static Intent launcherIntent() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
