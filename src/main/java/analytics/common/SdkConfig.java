/*
 * Process-wide static settings that the app assigns directly, plus three getters over the SDK
 * preferences. The getters fall back to 0 or "" when the preferences are unavailable or the key is
 * missing.
 */
package analytics.common;

import android.content.Context;
import android.content.SharedPreferences;

import analytics.storage.PrefsUtils;

/**
 * The SDK's settings, set by the app: page and statistics switches, the wrapper's identity, and
 * the vertical type, game sdk version and secret kept in the SDK's preferences.
 */
public class SdkConfig {
    /** Default of the Activity page switch. */
    public static boolean activityAutoTrack = true;
    /** Set by a wrapper SDK (both or none are sent). */
    public static String wrapperType = null;
    public static String wrapperVersion = null;
    public static boolean ignoreBlacklistVersion = false;
    public static boolean ignoreWhitelistVersion = false;
    /** With statistics off, EventReporter ignores every message. */
    public static boolean statisticsEnabled = true;

    /**
     * The same 0 covers a missing key and unavailable preferences, so callers cannot tell the two
     * apart.
     */
    public static int getVerticalType(Context context) {
        SharedPreferences sp = PrefsUtils.getPreferences(context);
        return sp == null ? 0 : sp.getInt("vertical_type", 0);
    }

    public static String getGameSdkVersion(Context context) {
        SharedPreferences sp = PrefsUtils.getPreferences(context);
        return sp == null ? "" : sp.getString("game_sdk_version", "");
    }

    public static String getSecret(Context context) {
        SharedPreferences sp = PrefsUtils.getPreferences(context);
        return sp == null ? "" : sp.getString("secret", "");
    }
}
