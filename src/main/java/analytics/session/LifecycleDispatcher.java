/*
 * Relays Android activity lifecycle callbacks to registered listeners and derives app-level
 * foreground and background events from them. A running count of started-but-not-stopped
 * activities drives this: the first start sends onForeground, and a drop to zero sends
 * onBackground and schedules task 37121 to run after 500 ms. A start before that task fires
 * cancels it; otherwise onTimeout sends onBackgroundTimeout. The listener list is read and changed
 * under one lock, and activeCount and started hold the shared foreground state.
 */
package analytics.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import analytics.core.DelayedTaskScheduler;
import analytics.core.EventListener;
import org.json.JSONObject;

public class LifecycleDispatcher implements Application.ActivityLifecycleCallbacks, EventListener {
    private static Context appContext;
    /**
     * Created eagerly, so every caller of getInstance shares one dispatcher and one listener list.
     */
    private static LifecycleDispatcher instance = new LifecycleDispatcher();
    private final Object lock;
    private List<LifecycleListener> listeners;
    /**
     * Goes up in onActivityStarted and down in onActivityStopped; reaching zero means no activity
     * is visible.
     */
    private int activeCount = 0;
    /**
     * Stays true from the first onForeground until the next onBackground, so later starts do not
     * send onForeground again.
     */
    private boolean started = false;

    private LifecycleDispatcher() {
        this.lock = new Object();
        this.listeners = new ArrayList<>();
    }

    public static LifecycleDispatcher getInstance() {
        return instance;
    }

    /**
     * A null listener is ignored, and one already in the list (by equals) is not added twice.
     */
    public void addListener(LifecycleListener lifecycleListener) {
        if (lifecycleListener == null) {
            return;
        }
        synchronized (this.lock) {
            if (!this.listeners.contains(lifecycleListener)) {
                this.listeners.add(lifecycleListener);
            }
        }
    }

    @Override
    public void onEvent(Object payload) {
    }

    @Override
    public void onTimeout(Object payload, int id) {
        // Fired once the app has stayed in the background for the scheduled delay
        if (id == 37121) {
            synchronized (this.lock) {
                for (int i = 0; i < this.listeners.size(); i++) {
                    LifecycleListener lifecycleListener = this.listeners.get(i);
                    if (lifecycleListener != null) {
                        lifecycleListener.onBackgroundTimeout();
                    }
                }
            }
        }
    }

    @Override
    public JSONObject createReport(long timestamp) {
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (appContext == null) {
            // Kept from the first created activity and later passed as the context for scheduling
            // in onActivityStopped.
            appContext = activity.getApplicationContext();
        }
        synchronized (this.lock) {
            for (int i = 0; i < this.listeners.size(); i++) {
                this.listeners.get(i).onActivityCreated(activity, bundle);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (this.lock) {
            for (int i = 0; i < this.listeners.size(); i++) {
                this.listeners.get(i).onActivityDestroyed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (this.lock) {
            for (int i = 0; i < this.listeners.size(); i++) {
                this.listeners.get(i).onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (this.lock) {
            for (int i = 0; i < this.listeners.size(); i++) {
                this.listeners.get(i).onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        synchronized (this.lock) {
            for (int i = 0; i < this.listeners.size(); i++) {
                this.listeners.get(i).onActivitySaveInstanceState(activity, bundle);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Cancels a pending background timeout, so returning within 500 ms never triggers
        // onBackgroundTimeout.
        DelayedTaskScheduler.cancel(37121);
        this.activeCount++;
        // Example: activity A starts (count 1, onForeground sent), then B starts (count 2, started
        // already true, returns here).
        if (this.started) {
            return;
        }
        synchronized (this.lock) {
            for (int i = 0; i < this.listeners.size(); i++) {
                this.listeners.get(i).onForeground();
            }
            this.started = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.activeCount--;
        // Example: with A and B started, count drops 2 to 1 on the first stop and nothing is sent;
        // only the second stop reaches zero.
        if (this.activeCount == 0) {
            synchronized (this.lock) {
                for (int i = 0; i < this.listeners.size(); i++) {
                    this.listeners.get(i).onBackground();
                }
                this.started = false;
            }
            // Skips rescheduling while a timeout is already pending.
            if (DelayedTaskScheduler.isScheduled(37121)) {
                return;
            }
            DelayedTaskScheduler.schedule(appContext, 37121, this, null, 500L);
        }
    }
}
