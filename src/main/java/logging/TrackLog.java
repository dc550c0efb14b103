/*
 * Writes to the platform log under the caller's tag. The debug flag is checked on every call, so
 * switching it takes effect at once.
 */
package logging;

import android.util.Log;

/**
 * Debug log of the tracking code (tag QtTrackRT). Debug lines are written only while debug logging
 * is on (analytics.debug.DebugFlags); info and warn lines always.
 */
public class TrackLog {

    public static void debug(String tag, String msg) {
        if (analytics.debug.DebugFlags.isLogEnabled()) {
            // String.valueOf turns a null message into the text null.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
