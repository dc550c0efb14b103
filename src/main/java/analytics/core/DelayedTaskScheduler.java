/*
 * Wraps one daemon single-thread scheduled executor shared by the whole process; tasks run one at
 * a time, ordered by due time. Untracked sends cannot be cancelled. schedule keeps each future in
 * pending under its id, so a newer schedule for the same id replaces the older one. As a daemon,
 * the thread never keeps the process alive on its own.
 */
package analytics.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import analytics.internal.Logger;

/**
 * Runs codes on one worker thread, in order, each after its delay unless cancelled, by calling
 * listener.onTimeout(payload, code). Since all of EventReporter.handleMessage runs here, its
 * buffers are touched by one thread only.
 */
public class DelayedTaskScheduler {
    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "analytics-worker");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * Pending tasks scheduled by id, for cancel and isScheduled.
     */
    private static final Map<Integer, ScheduledFuture<?>> pending = new HashMap<>();

    /**
     * Runs the code on the worker as soon as the tasks before it are done.
     */
    public static void sendEvent(Context context, int code, EventListener listener,
            Object payload) {
        sendEventDelayed(context, code, listener, payload, 0L);
    }

    public static void sendEventDelayed(Context context, int code, EventListener listener,
            Object payload, long delayMs) {
        // Negative delays are clamped to 0; the id passed to onTimeout is the code itself.
        WORKER.schedule(task(code, listener, payload, false), Math.max(0L, delayMs),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Like sendEventDelayed, but kept under its id until it runs or is cancelled.
     */
    public static void schedule(Context context, final int id, EventListener listener,
            Object payload, long delayMs) {
        // Every access to pending holds its monitor; the worker removes an entry as its task
        // starts, so finished entries do not pile up.
        synchronized (pending) {
            // cancel(false) lets a task that is already running finish and stops only one not yet
            // started. Example: scheduling id 7 at 5 s and then again at 2 s leaves only the 2 s
            // task.
            ScheduledFuture<?> old = pending.remove(id);
            if (old != null) {
                old.cancel(false);
            }
            pending.put(id, WORKER.schedule(task(id, listener, payload, true),
                    Math.max(0L, delayMs), TimeUnit.MILLISECONDS));
        }
    }

    public static void cancel(int id) {
        synchronized (pending) {
            ScheduledFuture<?> future = pending.remove(id);
            if (future != null) {
                future.cancel(false);
            }
        }
    }

    public static boolean isScheduled(int id) {
        synchronized (pending) {
            ScheduledFuture<?> future = pending.get(id);
            // isDone also covers cancelled futures, though cancel and schedule remove those from
            // pending anyway.
            return future != null && !future.isDone();
        }
    }

    /**
     * A failing listener is logged and does not stop the worker.
     */
    private static Runnable task(final int id, final EventListener listener,
            final Object payload, final boolean tracked) {
        return new Runnable() {
            @Override
            public void run() {
                if (tracked) {
                    // Removed before the listener runs, so isScheduled reports false during the
                    // callback. The listener can reschedule the same id without cancelling itself.
                    synchronized (pending) {
                        pending.remove(id);
                    }
                }
                try {
                    if (listener != null) {
                        listener.onTimeout(payload, id);
                    }
                } catch (Throwable e) {
                    Logger.printError(e);
                }
            }
        };
    }
}
