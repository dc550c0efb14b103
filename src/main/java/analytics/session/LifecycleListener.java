/*
 * Callbacks a listener receives from LifecycleDispatcher: the last three are app-wide states, the
 * others mirror single activity events. Implementations may leave any of them empty.
 */
package analytics.session;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hears what LifecycleDispatcher forwards: activity callbacks, and the app's foreground,
 * background and background timeout (derived from activity starts and stops).
 */
public interface LifecycleListener {
    void onActivityCreated(Activity activity, Bundle bundle);

    void onActivityDestroyed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle bundle);

    void onForeground();

    void onBackground();

    void onBackgroundTimeout();
}
