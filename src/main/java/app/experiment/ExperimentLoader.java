/*
 * Loads cached experiments at startup and requests fresh ones with retries. init rebuilds the
 * cache from preferences, posts the first request at once, and clears everything and requests
 * again when ProfileStore becomes ready. Each DelayedRetryTask failure calls scheduleRetry with
 * one fewer retry, so starting from 3 gives at most four attempts.
 */
package app.experiment;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import app.callback.ProfileListener;
import app.handler.HandlerHolder;
import app.log.Logger;
import app.profile.ProfileStore;

public class ExperimentLoader implements ForegroundTracker.ForegroundListener {
    private Context context;

    public void init(Context context) {
        this.context = context;
        ExperimentCacheManager.getInstance().loadFromDisk();
        scheduleRequest(3, 0);

        if (context instanceof Application) {
            Application app = (Application) context;
            ForegroundTracker tracker = new ForegroundTracker();
            tracker.addListener(this);
            app.registerActivityLifecycleCallbacks(tracker);
        }
        ProfileStore.addListener(new ProfileListener() {
            @Override
            public void onReady() {
                refreshExperiments();
            }
        });
    }


    @Override
    public void onForeground(boolean warm) {
        // ignore
    }

    @Override
    public void onBackground() {
        // ignore
    }

    /**
     * 延时重试逻辑
     *
     * @param remainingRetry  剩余重试次数
     * @param lastCreatedTime 最近创建的时间
     */
    private void scheduleRequest(int remainingRetry, long lastCreatedTime) {
        if (remainingRetry < 0) {
            return;
        }

        long border = 30 * 1000;
        long now = SystemClock.elapsedRealtime();
        long delay = 0;
        long diff = 0;
        // Attempts are spaced at least 30 s from the previous due time: due at 100000 ms and
        // failed at 108000 ms gives a delay of 22000, so the next one runs at 130000. A value of 0
        // means there was no previous attempt.
        if (lastCreatedTime != 0 && (diff = now - lastCreatedTime) < border) {
            delay = border - diff;
        }

        DelayedRetryTask task = new DelayedRetryTask(this, remainingRetry, now + delay);
        HandlerHolder.get().postDelayed(task, delay);
    }


    public static void scheduleRetry(ExperimentLoader loader, int retry, long scheduledAt) {
        loader.scheduleRequest(retry, scheduledAt);
    }

    public static void refreshExperiments() {
        try {
            // Clears the cache and the stored string first, so lookups return defaults until a
            // response arrives.
            ExperimentCacheManager.getInstance().clearExperiments();
            new ExperimentRequester().request();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

}
