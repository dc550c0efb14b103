/*
 * Turns lifecycle callbacks into scheduler messages and page tracking. Foreground, background and
 * background timeout each post a message code with an EnvelopeUtils callback, so the session work
 * runs later on the scheduler, not on the calling thread. Resume and destroy update PageStack and
 * AppInfo directly.
 */
package analytics.session;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import analytics.common.EnvelopeUtils;
import analytics.context.ContextProvider;
import analytics.core.DelayedTaskScheduler;
import analytics.internal.AppInfo;
import analytics.navigation.PageStack;

/**
 * The listener the app's start adds to LifecycleDispatcher: foreground opens a session
 * (START_SESSION), background stores the buffered events (FLUSH_MEMORY) and the background
 * timeout closes the session (END_SESSION), each through the scheduler into
 * EventReporter.handleMessage. It also keeps AppInfo's current activity and PageStack.
 */
public class SessionLifecycleListener implements LifecycleListener {
    private static final int START_SESSION_CODE = 4103;
    private static final int END_SESSION_CODE = 4104;
    private static final int FLUSH_MEMORY_CODE = 4105;
    private static final SessionLifecycleListener INSTANCE = new SessionLifecycleListener();
    /**
     * volatile because each getInstance call overwrites it, possibly from another thread; send
     * reads it when posting, so the most recently passed context wins.
     */
    private volatile Context context;

    /**
     * One listener per process, so a repeated start does not add a second one.
     */
    public static SessionLifecycleListener getInstance(Context context) {
        INSTANCE.context = ContextProvider.resolve(context);
        return INSTANCE;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        PageStack.getInstance().remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The current activity is set and its page pushed on top, so returning to an earlier
        // activity moves its page back to the top.
        AppInfo.setCurrentActivity(activity);
        PageStack.getInstance().push(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onForeground() {
        send(START_SESSION_CODE, now());
    }

    @Override
    public void onBackground() {
        // The current activity is cleared before the flush is posted; the flush carries no
        // payload, unlike the start and end messages, which carry a timestamp.
        AppInfo.setCurrentActivity(null);
        send(FLUSH_MEMORY_CODE, null);
    }

    @Override
    public void onBackgroundTimeout() {
        send(END_SESSION_CODE, now());
    }

    private void send(int code, Object payload) {
        DelayedTaskScheduler.sendEvent(context, code, EnvelopeUtils.getCallback(context), payload);
    }

    /**
     * Captures the time when the callback fires, so SessionManager's timestamp reflects the
     * lifecycle change, not the moment the scheduler runs the message.
     */
    private static JSONObject now() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ts", System.currentTimeMillis());
        } catch (Throwable e) {
        }
        return obj;
    }
}
