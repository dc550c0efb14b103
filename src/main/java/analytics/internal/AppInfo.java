/*
 * Keeps the foreground activity behind a weak reference, so holding it never keeps a destroyed
 * activity alive; getCurrentActivity ignores its context argument.
 */
package analytics.internal;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

import analytics.utils.DeviceUtils;

/**
 * The app's foreground activity, as the session lifecycle listener reports it, and its version.
 */
public class AppInfo {
    private static volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /**
     * The resumed activity while the app is in the foreground; null in the background.
     */
    public static Activity getCurrentActivity(Context context) {
        return currentActivity.get();
    }

    public static void setCurrentActivity(Activity activity) {
        // A new reference replaces the old one; passing null clears it, and a collected activity
        // also reads as null.
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Never null: "" when the version name cannot be read.
     */
    public static String getVersionName(Context context) {
        return DeviceUtils.getAppVersionName(context);
    }
}
