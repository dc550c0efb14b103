/*
 * Opens the SDK's single private preferences file by its fixed name. A null context gives null, so
 * every caller must check for it.
 */
package analytics.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences: rank, first activation, version and date keys, account, user level,
 * device identity and the tracker's last send time. Null without a context.
 */
public class PrefsUtils {
    /**
     * Renaming this points every reader at a new, empty file, and stored values such as the last
     * send time are lost.
     */
    public static final String PREFS_NAME = "analytics_prefs";

    public static SharedPreferences getPreferences(Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
