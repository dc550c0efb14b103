/*
 * Counts started activities to detect when the app enters and leaves the foreground. The first
 * start after a background state notifies every listener with onForeground, and the stop that
 * brings the count to zero or below notifies onBackground.
 */
package app.experiment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private int activityCount;
    private boolean everStarted;
    private boolean started;
    private boolean finishing = false;
    private List<ForegroundListener> listeners = new ArrayList<>();

    public void addListener(ForegroundListener listener) {
        // Null and already-registered listeners are ignored, so each listener is notified once per
        // event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityCount++;
        // warm is false on the very first foreground and true afterwards, because everStarted is
        // set only after the listeners run.
        if (!started) {
            started = true;
            for (ForegroundListener listener : listeners) {
                listener.onForeground(everStarted);
            }
        }
        if (!everStarted) {
            everStarted = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        finishing = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity.isFinishing()) {
            finishing = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityCount--;
        if (activityCount <= 0) {
            // Resetting started lets the next onActivityStarted fire onForeground again.
            started = false;
            for (ForegroundListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public interface ForegroundListener {
        void onForeground(boolean warm);

        void onBackground();
    }
}
