/*
 * Reads string settings from the analytics_config preferences, derives report permission and the
 * packet limit from them, and writes outgoing envelopes to files. Every config read goes back to
 * the preferences, so callers see new values at once. buildEnvelope changes the header object
 * passed in. It records the send time in the stat tracker only after the file is fully written.
 */
package analytics.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

import analytics.internal.Logger;
import analytics.session.ProfileIdentity;
import analytics.storage.ContextUtils;
import analytics.utils.DeviceUtils;

/**
 * The stored (online) config of the SDK and the envelope builder. The config is a preferences
 * file that the config fetch fills with string values under their keys.
 */
public class ConfigUtils {
    public static final String CONFIG_NAME = "analytics_config";
    /** Folder under the app's files where built envelopes wait for sending. */
    public static final String ENVELOPE_DIR = "envelopes";
    /** Default packet size limit, 200 KB. */
    private static final long DEFAULT_MAX_PACKET_SIZE = 200 * 1024;

    /**
     * The stored value of key, or defaultValue when it is absent or there is no context.
     */
    public static String getConfigValue(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences sp = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        // Stored values are strings; a key saved under another type makes getString throw
        // ClassCastException.
        String value = sp.getString(key, null);
        return value == null ? defaultValue : value;
    }

    /**
     * A report type is allowed unless the config lists it under report_disabled_types
     * (comma-separated names such as U_APP).
     */
    public static boolean isReportAllowed(Context context, EventListener.ReportType type) {
        String disabled = getConfigValue(context, "report_disabled_types", "");
        // A null type is always allowed. Example: "u_app, other" trims to "u_app", which matches
        // U_APP ignoring case, so app reporting is off.
        if (TextUtils.isEmpty(disabled) || type == null) {
            return true;
        }
        for (String name : disabled.split(",")) {
            if (type.name().equalsIgnoreCase(name.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Instant data goes out only while a network is connected and app reporting is allowed.
     */
    public static boolean isInstantSendAllowed(Context context) {
        // Disabling U_APP also blocks instant sending, before connectivity is even checked.
        if (context == null || !isReportAllowed(context, EventListener.ReportType.U_APP)) {
            return false;
        }
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            // getActiveNetworkInfo can throw SecurityException without the network-state
            // permission; any throw counts as offline.
            return false;
        }
    }

    /**
     * The packet size limit in bytes from max_packet_size, else 200 KB.
     */
    public static long getMaxPacketSize(Context context) {
        try {
            // An absent key gives "", which fails parseLong like any non-number; zero and
            // negatives also fall back. Example: "51200" gives 51200 bytes, "0" gives 204800.
            long size = Long.parseLong(getConfigValue(context, "max_packet_size", ""));
            if (size > 0) {
                return size;
            }
        } catch (NumberFormatException e) {
        }
        return DEFAULT_MAX_PACKET_SIZE;
    }

    /**
     * Adds the app's identity to the header, then keeps {header, content} as a file under
     * files/envelopes for sending and returns it; the tracker notes the send time. When the file
     * cannot be written the result is {"exception": 101}, and the caller keeps its stored data.
     */
    public static JSONObject buildEnvelope(Context context, JSONObject header,
            JSONObject content) {
        JSONObject result = new JSONObject();
        try {
            header.put("device_id", ProfileIdentity.getInstance().getIdentity(context));
            header.put("device_model", Build.MODEL);
            header.put("os", "Android");
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("package_name", context.getPackageName());
            // A version_code set by the caller is kept; device_id and the other fields above are
            // always overwritten.
            if (!header.has("version_code")) {
                header.put("version_code", DeviceUtils.getAppVersionCode(context));
            }
            result.put("header", header);
            result.put("content", content);

            File dir = new File(context.getFilesDir(), ENVELOPE_DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return exception(101);
            }
            long now = System.currentTimeMillis();
            // Names start with the time in milliseconds, so sorting by name orders envelopes by
            // creation; the UUID keeps two envelopes from the same millisecond apart.
            File file = new File(dir, now + "_" + UUID.randomUUID() + ".json");
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(result.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            // Reached only after a complete write; any throw above returns code 101 and skips
            // markSent.
            ContextUtils.getStatTracker(context).markSent(now);
        } catch (Throwable e) {
            Logger.printError(e);
            return exception(101);
        }
        return result;
    }

    /**
     * put with an int value does not fail in practice; the catch only handles the checked
     * JSONException.
     */
    private static JSONObject exception(int code) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("exception", code);
        } catch (Throwable e) {
        }
        return obj;
    }
}
