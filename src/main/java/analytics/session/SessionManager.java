/*
 * Holds the single current session id and an auto-session flag, and implements opening, closing
 * and the lifecycle-driven session flow. Opening stores the session through SessionStore and posts
 * two scheduler messages for its instant start; closing records the end time and clears the id.
 * onStartSession and onEndSession bracket the app's foreground period, and the auto-session pair
 * lets an account change close and reopen the lifecycle session.
 */
package analytics.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONObject;

import analytics.common.EnvelopeUtils;
import analytics.core.DelayedTaskScheduler;
import analytics.storage.PrefsUtils;

/**
 * 会话管理：会话id、开启、关闭及自动会话。 Runs on the scheduler's worker, inside
 * EventReporter.handleMessage. The auto session is the one the app's lifecycle opened; sign-in and
 * sign-off close it and reopen it on the new account.
 */
public class SessionManager {
    private static final String TAG = "QtTrackRT";
    private static final int INSTANT_SESSION_START = 4352;
    private static final int DELAY_BUILD_ENVELOPE = 8208;
    private static final SessionManager INSTANCE = new SessionManager();
    /**
     * volatile because strategies and other threads read it without a lock; null means no session
     * is open.
     */
    private volatile String currentSessionId = null;
    private volatile boolean autoSession = false;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * The open session's id, or null.
     */
    public String getCurrentSessionId() {
        return currentSessionId;
    }

    /**
     * The app came to the foreground: the auto session opens unless one is open, then the
     * reporter runs its start (first activation, versions, data under the report policy).
     */
    public void onStartSession(Context context, Object object) {
        // force is false, so an already open session is kept and repeated foregrounds do not start
        // a new one.
        openSession(context, timestamp(object), false);
        autoSession = true;
        EventReporter.getInstance(context).onStart(object);
    }

    /**
     * The app stayed in the background: buffered events are stored under the session, the
     * session closes and the reporter sends under the report policy.
     */
    public void onEndSession(Context context, Object object) {
        EventReporter reporter = EventReporter.getInstance(context);
        reporter.prepareEvents(context);
        // The flush runs while the session id is still set, before closeSession clears it.
        reporter.flushMemoryData();
        closeSession(context, timestamp(object));
        autoSession = false;
        reporter.onBackground(object);
    }

    /**
     * Opens a new session (with force even when one is open, after closing it). The session is
     * stored, and its start goes out as instant data: INSTANT_SESSION_START then
     * DELAY_BUILD_ENVELOPE are scheduled.
     */
    public void openSession(Context context, long timestamp, boolean force) {
        if (!TextUtils.isEmpty(currentSessionId)) {
            if (!force) {
                return;
            }
            // With force, the old session ends at the new session's timestamp, so its duration
            // runs up to the new start.
            closeSession(context, timestamp);
        }
        // A UUID with its dashes removed: 32 hex characters.
        String id = UUID.randomUUID().toString().replace("-", "");
        SessionStore.getInstance(context).saveSession(id, timestamp);
        currentSessionId = id;
        logging.TrackLog.debug(TAG, "--->>> open session: " + id);
        JSONObject start = new JSONObject();
        try {
            start.put("id", id);
            start.put("ts", timestamp);
        } catch (Throwable e) {
        }
        // Posted in this order, so the instant start message comes before the envelope build
        // message; both use the same EnvelopeUtils callback.
        DelayedTaskScheduler.sendEvent(context, INSTANT_SESSION_START,
                EnvelopeUtils.getCallback(context), start);
        DelayedTaskScheduler.sendEvent(context, DELAY_BUILD_ENVELOPE,
                EnvelopeUtils.getCallback(context), null);
    }

    public void closeSession(Context context, long timestamp) {
        String id = currentSessionId;
        // Closing without an open session does nothing, so repeated closes change nothing.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        SessionStore.getInstance(context).endSession(id, timestamp);
        currentSessionId = null;
        logging.TrackLog.debug(TAG, "--->>> close session: " + id);
    }

    /**
     * Closes the session if it is the auto session. True when it was, so the caller reopens it
     * with reopenAutoSession; keepAuto leaves it marked as auto.
     */
    public boolean closeAutoSession(Context context, long timestamp, boolean keepAuto) {
        // Example: wasAuto true and keepAuto false closes the session, clears the flag and returns
        // true; with keepAuto true it closes but the flag stays set; a session opened any other
        // way stays open and false is returned.
        boolean wasAuto = autoSession;
        if (!keepAuto) {
            autoSession = false;
        }
        if (wasAuto) {
            closeSession(context, timestamp);
        }
        return wasAuto;
    }

    /**
     * The open (or a newly opened) session becomes the auto session.
     */
    public void reopenAutoSession(Context context, long timestamp) {
        // A session that is already open is kept and simply marked as auto.
        openSession(context, timestamp, false);
        autoSession = true;
    }

    /**
     * Stores an instant session start, {id, ts}.
     */
    public void onInstantSessionStart(Context context, Object object) {
        // Anything other than a JSON object, or one without an id, is ignored.
        if (!(object instanceof JSONObject)) {
            return;
        }
        JSONObject start = (JSONObject) object;
        String id = start.optString("id");
        if (!TextUtils.isEmpty(id)) {
            SessionStore.getInstance(context).saveInstantSession(id, timestamp(start));
        }
    }

    /**
     * 前台计数：每次调用记一次（foreground_count）。
     */
    public static void recordForeground(Context context) {
        SharedPreferences sp = PrefsUtils.getPreferences(context);
        if (sp != null) {
            // Starts from 0 when the key is absent, so the first call stores 1; without
            // preferences nothing is counted.
            sp.edit().putLong("foreground_count", sp.getLong("foreground_count", 0) + 1).commit();
        }
    }

    /**
     * The payload's ts, or now.
     */
    private static long timestamp(Object object) {
        if (object instanceof JSONObject && ((JSONObject) object).has("ts")) {
            // has is checked first because optLong gives 0 for a missing key, which would
            // otherwise be taken as a real time.
            return ((JSONObject) object).optLong("ts");
        }
        return System.currentTimeMillis();
    }
}
