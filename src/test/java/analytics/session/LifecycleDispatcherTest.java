/*
 * Checks LifecycleDispatcher's foreground and background calls for one activity, and its delayed
 * background timeout. A listener counts the three callbacks. A stop followed by a start within 500
 * ms must cancel the pending timeout. A stop left alone must fire the timeout exactly once, and no
 * sooner than 500 ms later. The test waits with real sleeps rather than idling a looper, so the
 * timeout has to arrive while the test thread sleeps.
 */
package analytics.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleDispatcherTest {

    @Test
    public void backgroundTimeoutOnlyAfter500msWithoutStart() throws Exception {
        AnalyticsTestSupport.reset();
        final AtomicInteger foreground = new AtomicInteger();
        final AtomicInteger background = new AtomicInteger();
        final AtomicInteger timeouts = new AtomicInteger();
        LifecycleDispatcher dispatcher = LifecycleDispatcher.getInstance();
        dispatcher.addListener(new LifecycleListener() {
            public void onActivityCreated(Activity activity, Bundle bundle) { }
            public void onActivityDestroyed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
            public void onForeground() { foreground.incrementAndGet(); }
            public void onBackground() { background.incrementAndGet(); }
            public void onBackgroundTimeout() { timeouts.incrementAndGet(); }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        dispatcher.onActivityStarted(activity);
        dispatcher.onActivityStopped(activity);
        // a start within the window cancels the timeout
        dispatcher.onActivityStarted(activity);
        // 800 ms is past the 500 ms window, so a timeout left pending by the first stop would
        // already have fired.
        Thread.sleep(800);
        assertEquals(0, timeouts.get());

        long stopped = System.nanoTime();
        dispatcher.onActivityStopped(activity);
        // Polls for up to 10 s, so a timeout that never comes fails the count below instead of
        // hanging the test.
        long deadline = stopped + TimeUnit.SECONDS.toNanos(10);
        while (timeouts.get() == 0 && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        // the timeout came once, and not before 500 ms
        assertTrue(System.nanoTime() - stopped >= TimeUnit.MILLISECONDS.toNanos(500));
        assertEquals(1, timeouts.get());
        // Two starts and two stops give two foreground and two background calls; cancelling the
        // first timeout does not suppress them.
        assertEquals(2, foreground.get());
        assertEquals(2, background.get());
    }
}
