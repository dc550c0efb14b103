/*
 * Stores the last send time as a long in PrefsUtils' preferences and reads it again on every call,
 * so separate trackers agree. With a null context, reads give 0 and writes do nothing.
 */
package analytics.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time of the last envelope built for sending, in the SDK's preferences, for the
 * time-based report strategies.
 */
public class StatTracker {
    private static final String KEY_LAST_SEND = "last_send_time";
    private final Context context;

    /**
     * The constructor is package-private, so trackers are made through
     * ContextUtils.getStatTracker.
     */
    StatTracker(Context context) {
        this.context = context;
    }

    /**
     * 0 when nothing has been sent yet.
     */
    public long getLastSendTime() {
        SharedPreferences sp = PrefsUtils.getPreferences(context);
        return sp == null ? 0L : sp.getLong(KEY_LAST_SEND, 0L);
    }

    public void markSent(long time) {
        SharedPreferences sp = PrefsUtils.getPreferences(context);
        if (sp != null) {
            // commit writes synchronously, so a getLastSendTime that follows sees the new time.
            sp.edit().putLong(KEY_LAST_SEND, time).commit();
        }
    }

    /**
     * Milliseconds since the last send; Long.MAX_VALUE when nothing has been sent.
     */
    public long sinceLastSend() {
        long last = getLastSendTime();
        // A stored 0 or negative value means never sent. For example, last 1000 and now 61000 give
        // 60000.
        return last <= 0L ? Long.MAX_VALUE : System.currentTimeMillis() - last;
    }
}
