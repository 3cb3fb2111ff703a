package util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.synerex.terremotiitalia.SettingsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats shared by the feed parser and the screens, plus the small dialogs and helpers the
 * screens call. Formats use the device time zone.
 */
public class DateFormats {
    // The feed's date and time fields joined as "yyyy/MM/dd HH:mm:ss".
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    // The push records carry the feed's date and time fields, seconds included.
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    private static void show(Context context, CharSequence title, CharSequence message, int icon) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(icon)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showMessage(Context context, int title, int message) {
        show(context, context.getText(title), context.getText(message), 0);
    }

    public static void showMessage(Context context, String title, String message) {
        show(context, title, message, 0);
    }

    public static void showMessageDialog(Context context, int title, int message) {
        showMessage(context, title, message);
    }

    public static void showError(Context context, int title, int message) {
        show(context, context.getText(title), context.getText(message), android.R.drawable.ic_dialog_alert);
    }

    public static void showInfoDialog(Context context, int title, int message) {
        show(context, context.getText(title), context.getText(message), android.R.drawable.ic_dialog_info);
    }

    /**
     * The settings info entry: the notification channel, then the stored settings and device data,
     * with a button that shares the text.
     */
    public static void showDialog(final Context context, final String channelName, int channelCount) {
        final String info = "Canale notifiche: " + channelName + " (" + channelCount + ")"
                + SettingsActivity.buildDebugInfo(context, PreferenceManager.getDefaultSharedPreferences(context));
        new AlertDialog.Builder(context).setTitle(channelName).setMessage(info)
                .setPositiveButton("Condividi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, info);
                        context.startActivity(Intent.createChooser(send, channelName));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** 2 where notification channels exist (API 26+), 1 before. */
    public static int getStatus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 2 : 1;
    }

    public static void clearPreference(String key, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
    }

    /** How long ago the quake happened, e.g. "3 ore fa". */
    public static String formatAge(float magnitude, Date date) {
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000L;
        if (minutes < 60) {
            return Math.max(minutes, 0) + " min fa";
        }
        if (minutes < 60 * 24) {
            return minutes < 120 ? "1 ora fa" : (minutes / 60) + " ore fa";
        }
        return minutes < 2 * 60 * 24 ? "1 giorno fa" : (minutes / (60 * 24)) + " giorni fa";
    }

    /** "Town (PR)" when the town is known, else the country. */
    public static String formatLocation(String town, String province, String country) {
        if (town != null && town.length() > 0) {
            return (province != null && province.length() > 0) ? town + " (" + province + ")" : town;
        }
        return country != null ? country : "";
    }

    /** The non-empty parts joined by spaces. */
    public static String joinLocation(String town, String province, String country) {
        StringBuilder joined = new StringBuilder();
        for (String part : new String[] {town, province, country}) {
            if (part != null && part.length() > 0) {
                joined.append(joined.length() > 0 ? " " : "").append(part);
            }
        }
        return joined.toString();
    }
}
