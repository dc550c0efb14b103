/*
 * Reads the id from a private preferences file. A missing or empty value is replaced by a new
 * random UUID string, which later calls then find.
 */
package deviceid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import abtest.ABTestConfig;

/**
 * 设备Id：首次使用时生成并保存在本地，之后一直相同
 */
public class DeviceIdProvider {
    private static final String PREFS_NAME = "qt_device";
    private static final String KEY_UMID = "umid";

    /**
     * Synchronized on the class, so two threads cannot both see no id and store different ones.
     */
    public static synchronized String getUmid(Context context, ABTestConfig config) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String umid = preferences.getString(KEY_UMID, "");
        if (umid.isEmpty()) {
            umid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UMID, umid).apply();
        }
        return umid;
    }
}
