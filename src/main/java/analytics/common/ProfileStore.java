/*
 * Reads, writes and removes the provider and puid pair in the preferences from PrefsUtils; every
 * method does nothing when those preferences are unavailable.
 */
package analytics.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import analytics.storage.PrefsUtils;

/**
 * The signed-in account (provider and puid), kept in the SDK's preferences.
 */
public class ProfileStore {
    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_PUID = "puid";

    /**
     * {provider, puid}, or null when no account is stored.
     */
    public static String[] getProfile(Context context) {
        SharedPreferences sp = PrefsUtils.getPreferences(context);
        if (sp == null) {
            return null;
        }
        String provider = sp.getString(KEY_PROVIDER, "");
        String puid = sp.getString(KEY_PUID, "");
        // Only both empty counts as no account; one empty part still yields a pair with "" in it.
        if (TextUtils.isEmpty(provider) && TextUtils.isEmpty(puid)) {
            return null;
        }
        return new String[]{provider, puid};
    }

    public static void saveProfile(Context context, String provider, String puid) {
        SharedPreferences sp = PrefsUtils.getPreferences(context);
        if (sp != null) {
            // commit writes synchronously, so the pair is on disk when saveProfile returns, at the
            // cost of blocking the caller.
            sp.edit().putString(KEY_PROVIDER, provider).putString(KEY_PUID, puid).commit();
        }
    }

    public static void clearProfile(Context context) {
        SharedPreferences sp = PrefsUtils.getPreferences(context);
        if (sp != null) {
            sp.edit().remove(KEY_PROVIDER).remove(KEY_PUID).commit();
        }
    }
}
