/*
 * Stores the push token and the app's versionCode side by side under "registration_id" and
 * "appVersion" in default preferences. The write uses commit, so it completes before the call
 * returns.
 */
package push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Keeps the push registration token with the app version it was issued to.
 */
public class TokenStore {
    public static void saveToken(Context context, String token) {
        int version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app cannot look up its own package, Integer.MIN_VALUE is stored as the
            // version, a value no real versionCode takes.
            version = Integer.MIN_VALUE;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("registration_id", token)
                .putInt("appVersion", version)
                .commit();
    }
}
