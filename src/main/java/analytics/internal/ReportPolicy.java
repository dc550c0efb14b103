/*
 * Decides when stored analytics data may be sent: isValidPolicy checks a configured policy number
 * against the known set, and each ReportStrategy subclass answers shouldSend for one policy, given
 * whether a session is starting. The time-based strategies compare the milliseconds since the last
 * send, read from a StatTracker, against a fixed or settable threshold, so they depend on that
 * tracker's send time being updated after each send. isValid lets a strategy withdraw itself; only
 * the codeless strategy overrides it, tying it to whether its A/B test is active.
 */
package analytics.internal;

import android.content.Context;
import android.text.TextUtils;

import analytics.context.ContextProvider;
import analytics.group.AbTestInfo;
import analytics.session.SessionManager;
import analytics.storage.ContextUtils;
import analytics.storage.StatTracker;

/**
 * Report policies (when stored data is packed and sent) and their strategies. The time-based
 * strategies decide from the last send time that the StatTracker keeps.
 */
public class ReportPolicy {
    /** 0 off, 1 at start, 4 daily, 5 without session, 6 interval, 8 idle, 11 quasi-realtime. */
    private static final int[] POLICIES = {0, 1, 4, 5, 6, 8, 11};

    /**
     * Linear scan of POLICIES; any number outside the seven listed, such as 2 or 7, is rejected.
     */
    public static boolean isValidPolicy(int policy) {
        for (int p : POLICIES) {
            if (p == policy) {
                return true;
            }
        }
        return false;
    }

    /**
     * One way to decide whether to send now.
     */
    public abstract static class ReportStrategy {
        /**
         * isStart is true when a session is starting.
         */
        public abstract boolean shouldSend(boolean isStart);

        /**
         * Strategies with no precondition are always usable; only ReportStrategyCodeless overrides
         * this here.
         */
        public boolean isValid() {
            return true;
        }
    }

    /** Policy 0: nothing is sent. */
    public static class ReportStrategyOff extends ReportStrategy {
        @Override
        public boolean shouldSend(boolean isStart) {
            return false;
        }
    }

    /** Policy 1: data goes out when a session starts. */
    public static class ReportStrategyDefault extends ReportStrategy {
        @Override
        public boolean shouldSend(boolean isStart) {
            return isStart;
        }
    }

    /** Policy 4: at most once a day. */
    public static class ReportStrategyFixed extends ReportStrategy {
        /**
         * 86,400,000 ms; the check uses >=, so a send exactly one day after the last one is
         * allowed.
         */
        private static final long DAY_MS = 24L * 60 * 60 * 1000;
        private final StatTracker tracker;

        public ReportStrategyFixed(StatTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public boolean shouldSend(boolean isStart) {
            return tracker.sinceLastSend() >= DAY_MS;
        }
    }

    /** Policy 6: once the interval (ms) has passed since the last send. */
    public static class ReportStrategyBatch extends ReportStrategy {
        private final StatTracker tracker;
        /**
         * Not final, so setInterval can change the threshold after construction; it is compared
         * directly with milliseconds, so 30000 means 30 seconds.
         */
        private int interval;

        public ReportStrategyBatch(StatTracker tracker, int interval) {
            this.tracker = tracker;
            this.interval = interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public long getInterval() {
            return interval;
        }

        @Override
        public boolean shouldSend(boolean isStart) {
            // Example: with interval 60000, 59,999 ms since the last send gives false and one more
            // millisecond gives true; isStart plays no part.
            return tracker.sinceLastSend() >= interval;
        }
    }

    /** Policy 8: at a session start after the app has sent nothing for an hour. */
    public static class ReportStrategyIdle extends ReportStrategy {
        private static final long IDLE_MS = 60L * 60 * 1000;
        private final StatTracker tracker;

        public ReportStrategyIdle(StatTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public boolean shouldSend(boolean isStart) {
            // Both conditions must hold: a session start 30 minutes after the last send returns
            // false, and an hour of silence without a session start also returns false.
            return isStart && tracker.sinceLastSend() >= IDLE_MS;
        }
    }

    /** Policy 5: data goes out while no session is open. */
    public static class ReportStrategyNoSession extends ReportStrategy {
        private final Context context;

        public ReportStrategyNoSession(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldSend(boolean isStart) {
            // isStart plays no part; the answer comes only from SessionManager's current session
            // id, with null or empty meaning no session is open.
            return TextUtils.isEmpty(SessionManager.getInstance().getCurrentSessionId());
        }
    }

    /** Policy 11 (default): at a session start, else once the interval (ms) has passed. */
    public static class ReportStrategyQuasiRealtime extends ReportStrategy {
        /**
         * Stays 0 until setInterval is called.
         */
        private int interval;

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public long getInterval() {
            return interval;
        }

        @Override
        public boolean shouldSend(boolean isStart) {
            // Unlike the other time-based strategies, the tracker is fetched on each call from the
            // application context rather than held, so ContextProvider must have an app context by
            // then; a session start short-circuits the lookup.
            return isStart || ContextUtils.getStatTracker(ContextProvider.getAppContext())
                    .sinceLastSend() >= interval;
        }
    }

    /** Integrated test: every time. */
    public static class ReportStrategyInstant extends ReportStrategy {
        private final StatTracker tracker;

        public ReportStrategyInstant(StatTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public boolean shouldSend(boolean isStart) {
            return true;
        }
    }

    /**
     * Codeless A/B test: valid while the test is active; sends when a session starts or, for
     * normal data, once CODELESS_INTERVAL_MS has passed since the last send.
     */
    public static class ReportStrategyCodeless extends ReportStrategy {
        /**
         * 30,000 ms and fixed; unlike ReportStrategyBatch this threshold cannot be changed.
         */
        private static final long CODELESS_INTERVAL_MS = 30L * 1000;
        private final StatTracker tracker;
        private final AbTestInfo abTestInfo;

        public ReportStrategyCodeless(StatTracker tracker, AbTestInfo abTestInfo) {
            this.tracker = tracker;
            this.abTestInfo = abTestInfo;
        }

        @Override
        public boolean isValid() {
            // Checked on each call, so the strategy stops being valid as soon as the test becomes
            // inactive.
            return abTestInfo.isActive();
        }

        @Override
        public boolean shouldSend(boolean isStart) {
            return isStart || tracker.sinceLastSend() >= CODELESS_INTERVAL_MS;
        }

        /**
         * The time check of shouldSend without the session-start shortcut, so the 30 second
         * spacing holds even while a session is starting.
         */
        public boolean isSendAllowed() {
            return tracker.sinceLastSend() >= CODELESS_INTERVAL_MS;
        }
    }
}
