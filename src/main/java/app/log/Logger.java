/*
 * Wraps android.util.Log and supplies a default tag. Messages pass through String.valueOf, so a
 * null message is logged as the text "null".
 */
package app.log;

import android.util.Log;

/**
 * A/B 测试 SDK 与 HTTP 请求的日志
 */
public class Logger {
    // 不带 tag 的日志使用的 tag
    private static final String TAG = "QTLog";

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * 有参数时按格式串格式化，没有参数时原样输出
     */
    public static void warn(String tag, String format, Object... args) {
        // For example, warn(t, "%d items", 3) logs "3 items". With no arguments, a "%" in the text
        // is logged as it is instead of being parsed.
        Log.w(tag, args == null || args.length == 0 ? String.valueOf(format) : String.format(format, args));
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(Throwable throwable) {
        // The throwable's toString becomes the message, and Log.e appends its stack trace.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
