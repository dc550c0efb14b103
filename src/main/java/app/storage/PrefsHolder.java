/*
 * Wraps one private SharedPreferences file behind a static instance. init must run before get,
 * because get returns null until then. Each init call replaces the instance, and volatile lets
 * other threads see the new one.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A/B 测试 SDK 的本地存储，初始化时绑定应用的 SharedPreferences
 */
public class PrefsHolder {
    private static final String PREFS_NAME = "qt_abtest";
    private static volatile PrefsHolder instance;

    private final SharedPreferences preferences;

    private PrefsHolder(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static void init(Context context) {
        instance = new PrefsHolder(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public static PrefsHolder get() {
        return instance;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but getString sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }
}
