/*
 * Reports facts about the running process and package: whether it is the main process, its name,
 * and the version name and code. It also copies a JSONObject into a Map. Each lookup catches
 * failures and falls back to a default ("", 0, the package name, or main) rather than throwing.
 */
package analytics.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process and package facts of the running app.
 */
public class DeviceUtils {

    /**
     * The main process is the one named after the package. Without a context, or when the name
     * cannot be read, the process counts as the main one.
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return true;
        }
        String name = getProcessName(context);
        // A secondary process named like "<package>:worker" differs from the package name and
        // returns false.
        return TextUtils.isEmpty(name) || name.equals(context.getPackageName());
    }

    /**
     * The current process's name from the activity manager, else from Application; "" if unknown.
     */
    public static String getProcessName(Context context) {
        try {
            if (context != null) {
                ActivityManager am =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> infos =
                        am == null ? null : am.getRunningAppProcesses();
                if (infos != null) {
                    // Only the entry whose pid matches this process and whose name is non-empty is
                    // used. If the list lacks it, the fallbacks below apply.
                    int pid = Process.myPid();
                    for (ActivityManager.RunningAppProcessInfo info : infos) {
                        if (info.pid == pid && !TextUtils.isEmpty(info.processName)) {
                            return info.processName;
                        }
                    }
                }
            }
            // Application.getProcessName exists only from API 28. On older levels the call throws,
            // and the catch sends control to the package-name fallback.
            String name = Application.getProcessName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (Throwable e) {
        }
        // Reached after any failure, so a non-null context always gets at least its package name.
        return context == null ? "" : context.getPackageName();
    }

    /**
     * Copies each entry; nested objects become their JSON text, as the bridge handler does.
     */
    public static void jsonToMap(JSONObject src, Map dst) {
        if (src == null || dst == null) {
            return;
        }
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = src.opt(key);
            // Empty keys and null values are skipped. JSONObject.NULL is a real object, so it is
            // copied.
            if (!TextUtils.isEmpty(key) && value != null) {
                // A nested object {"a":1} is stored as the string "{"a":1}". Arrays, numbers and
                // strings keep their type.
                dst.put(key, value instanceof JSONObject ? value.toString() : value);
            }
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // The long version code is cast to int, which keeps its low 32 bits.
        return info == null ? 0 : (int) info.getLongVersionCode();
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Any failure, including a null context, gives null, so both version getters return
            // their defaults ("" and 0).
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable e) {
            return null;
        }
    }
}
