/*
 * Starts the stub QuakeServer on TestSupport.PORT serving the quakes file, then boots the main
 * activity and triggers a refresh through the menu. After waiting for the feed to finish and the
 * progress bar to hide, it prints the toolbar title, the message line, the text of every list row
 * and the number of map markers. The server is stopped in a finally block.
 */
package com.synerex.terremotiitalia;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import quakes.feed.EarthquakeFeed;
import stubs.QuakeServer;

/**
 * The README's start command (not a test: surefire runs it only when named): boots the app under
 * Robolectric beside the stand-in server, refreshes the feed from the menu and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        QuakeServer server = QuakeServer.start(TestSupport.PORT, Paths.get("stubs/data/quakes.txt"));
        try {
            Terremoti main = Robolectric.buildActivity(Terremoti.class, TestSupport.launcherIntent()).setup().get();
            shadowOf(main).clickMenuItem(R.id.main_refresh);
            // Both conditions are needed: the update flag can clear before the list adapter has
            // been reloaded with rows.
            TestSupport.waitFor(() -> !EarthquakeFeed.updateInProgress && main.pagerAdapter.listFragment.getListAdapter().getCount() > 0);
            // The progress bar is awaited separately, so the printed screen reflects the state
            // after it hides.
            TestSupport.waitFor(() -> main.progressBar.getVisibility() == View.GONE);
            StringBuilder screen = new StringBuilder();
            screen.append(((Toolbar) main.findViewById(R.id.main_toolbar)).getTitle()).append('\n');
            screen.append(((TextView) main.findViewById(R.id.main_message)).getText()).append('\n');
            ListView list = main.pagerAdapter.listFragment.getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Passing a null convertView makes the adapter inflate a fresh row for each
                // position.
                screen.append(" | ").append(texts(list.getAdapter().getView(i, null, list))).append('\n');
            }
            screen.append("Mappa: ").append(main.pagerAdapter.mapFragment.map.getMarkers().size()).append(" marker\n");
            System.out.println(screen);
        } finally {
            // Runs even when a wait or lookup fails, so the port is released for the next run.
            server.stop();
        }
    }

    /**
     * Collects text depth-first. A TextView, including any subclass, contributes its text plus a
     * space without further descent, and views that are neither contribute nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
