/*
 * Each getter reads and parses group_info on its own, with no cached copy; empty or malformed text
 * is treated as no group and gives the "" or -1 fallbacks.
 */
package analytics.group;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import analytics.context.ContextProvider;
import analytics.core.ConfigUtils;

/**
 * The account group from the stored config value group_info, {"key", "value", "policy"}. It is
 * read anew on each call, so a changed config applies at once. A group with key "RPT" sets the
 * report policy.
 */
public class GroupInfo {
    private final Context context;

    private GroupInfo(Context context) {
        this.context = context;
    }

    public static GroupInfo getInstance(Context context) {
        return new GroupInfo(context);
    }

    private JSONObject read() {
        Context ctx = context != null ? context : ContextProvider.getAppContext();
        String text = ConfigUtils.getConfigValue(ctx, "group_info", "");
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // Any parse error, including text that is not a JSON object, yields null rather than
            // an exception.
            return new JSONObject(text);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Valid when a group with a non-empty key is stored.
     */
    public boolean isValid() {
        JSONObject group = read();
        return group != null && !TextUtils.isEmpty(group.optString("key"));
    }

    public String getKey() {
        JSONObject group = read();
        // optString gives "" for a missing key, so getKey returns "" both with no group and with a
        // keyless one.
        return group == null ? "" : group.optString("key");
    }

    public Object getValue() {
        JSONObject group = read();
        // Declared Object but always a String: optString turns a number or nested object stored
        // under value into its text.
        return group == null ? "" : group.optString("value");
    }

    /**
     * The group's report policy code; -1 when none.
     */
    public int getPolicy() {
        JSONObject group = read();
        // A missing or non-numeric policy gives -1; a numeric string such as "2" is coerced to 2.
        return group == null ? -1 : group.optInt("policy", -1);
    }
}
