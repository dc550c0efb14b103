/*
 * A single volatile flag, so a change made on any thread is seen by the worker and other readers
 * at once.
 */
package analytics.debug;

/**
 * Switch for the SDK's debug output: payload dumps, strategy console lines and debug log lines.
 */
public class DebugFlags {
    /**
     * Off by default; the app turns it on while integrating.
     */
    public static volatile boolean logEnabled = false;

    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
