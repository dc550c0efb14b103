/*
 * Supplies a device identifier created lazily as a random UUID and kept in the SDK's preferences,
 * plus the current session id read from SessionManager.
 */
package analytics.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

import analytics.context.ContextProvider;
import analytics.storage.PrefsUtils;

/**
 * 身份标识：the device's analytics identity, made once and kept in the SDK's preferences.
 */
public class ProfileIdentity {
    private static final ProfileIdentity INSTANCE = new ProfileIdentity();

    public static ProfileIdentity getInstance() {
        return INSTANCE;
    }

    /**
     * "" only without any context.
     */
    public synchronized String getIdentity(Context context) {
        // Synchronized so two concurrent first calls cannot each create and store a different
        // UUID; later calls return the stored one.
        SharedPreferences sp = PrefsUtils.getPreferences(ContextProvider.resolve(context));
        if (sp == null) {
            return "";
        }
        String id = sp.getString("device_identity", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before it is returned.
            sp.edit().putString("device_identity", id).commit();
        }
        return id;
    }

    /**
     * The open session's id, or "".
     */
    public String getSessionId(Context context) {
        String id = SessionManager.getInstance().getCurrentSessionId();
        // Turns SessionManager's null into "" for callers that build strings.
        return id == null ? "" : id;
    }
}
