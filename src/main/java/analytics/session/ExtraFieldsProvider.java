/*
 * Reads app-supplied values from the SDK's shared preferences: an integer state and a JSON object
 * whose top-level entries are copied into outgoing payloads. Both readers give a neutral result
 * (0, or no change) when the preferences are unavailable.
 */
package analytics.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONObject;

import analytics.storage.PrefsUtils;

/**
 * 第三方字段：fields the app keeps in the SDK's preferences (extra_fields, a JSON object) to be
 * added to session packets, and the packet state (extra_state; 3 sends an empty analytics
 * object).
 */
public class ExtraFieldsProvider {
    private static final ExtraFieldsProvider INSTANCE = new ExtraFieldsProvider();

    public static ExtraFieldsProvider getInstance() {
        return INSTANCE;
    }

    public int getState(Context context) {
        SharedPreferences sp = PrefsUtils.getPreferences(context);
        // 0 both when the preferences are missing and when the key was never written.
        return sp == null ? 0 : sp.getInt("extra_state", 0);
    }

    /**
     * Replaces the payload's fields by the stored ones.
     */
    public void applyFields(JSONObject payload, Context context) {
        SharedPreferences sp = PrefsUtils.getPreferences(context);
        String text = sp == null ? "" : sp.getString("extra_fields", "");
        if (payload == null || TextUtils.isEmpty(text)) {
            return;
        }
        try {
            // Unparseable stored text throws here and is swallowed by the catch, leaving the
            // payload unchanged.
            JSONObject fields = new JSONObject(text);
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Same-named payload keys are overwritten and others stay: stored {"a":1} turns
                // {"a":0,"b":2} into {"a":1,"b":2}.
                payload.put(key, fields.get(key));
            }
        } catch (Throwable e) {
        }
    }

    public void applyInstantFields(JSONObject payload, Context context) {
        applyFields(payload, context);
    }
}
