/*
 * Static wrappers over android.util.Log that write info, warning and error lines under one fixed
 * tag; String.valueOf turns a null message into the text null instead of failing.
 */
package analytics.internal;

import android.util.Log;

/**
 * Developer-facing log of the analytics SDK (tag QtTrackRT). DEBUG is a plain static field, so
 * the app can switch it at run time; it also lets an integrated test select the instant strategy.
 */
public class Logger {
    private static final String TAG = "QtTrackRT";

    public static boolean DEBUG = false;

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg, Throwable e) {
        Log.e(TAG, String.valueOf(msg), e);
    }

    public static void printError(Throwable e) {
        // Only the throwable's stack trace carries information here; the message is a fixed
        // marker.
        Log.e(TAG, "--->>> error", e);
    }
}
