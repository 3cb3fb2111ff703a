package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.synerex.terremotiitalia.R;

/**
 * Creates the notification channel that news and quake notifications are posted on (API 26+).
 */
public class NotificationChannelHelper {
    public static final String CHANNEL_ID = "TerremotiNewsId";
    public static final int NEWS_CHANNEL = 6;

    // Which channel indexes may be created; index 6 is the news channel.
    public static boolean[] enabledChannels = {true, true, true, true, true, true, true};

    private static int channelCount = 0;

    private final Context context;
    private NewsIdListener listener = null;

    public NotificationChannelHelper(Context context) {
        this.context = context;
    }

    public void setListener(NewsIdListener listener) {
        this.listener = listener;
    }

    /** Creates or updates the channel; a channel the user has turned off is reported to the listener. */
    public void createChannel(int index) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        channelCount = manager.getNotificationChannels().size();
        if (manager.getNotificationChannel(CHANNEL_ID).getImportance() == NotificationManager.IMPORTANCE_NONE
                && listener != null) {
            listener.onNewsIdReset(index);
        }
    }

    public static String getChannelName() {
        return CHANNEL_ID;
    }

    public static int getChannelCount() {
        return channelCount;
    }
}
