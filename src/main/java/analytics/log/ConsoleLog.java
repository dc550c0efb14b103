/*
 * Prints developer messages under one fixed tag, choosing the android.util.Log level from a small
 * integer, and fills templates before printing them line by line.
 */
package analytics.log;

import android.text.TextUtils;
import android.util.Log;

/**
 * Console messages for the developer integrating the SDK (tag QtTrackRT). Levels: 0 debug,
 * 1 info, 2 warn, 3 error-free notice printed as info.
 */
public class ConsoleLog {
    private static final String TAG = "QtTrackRT";

    public static void print(int level, String msg) {
        String text = String.valueOf(msg);
        // Only 2 and 0 are mapped specially; every other level, including 1, 3 and negative
        // numbers, prints as info.
        if (level == 2) {
            Log.w(TAG, text);
        } else if (level == 0) {
            Log.d(TAG, text);
        } else {
            Log.i(TAG, text);
        }
    }

    /**
     * Fills a template: each placeholder is replaced by the value at the same index, then the
     * template is split at the delimiter (a regular expression) and each part printed as a line.
     * An empty delimiter prints the template as one line.
     */
    public static void printTemplate(String template, int level, String delimiter,
            String[] placeholders, String[] values) {
        if (template == null) {
            return;
        }
        String text = template;
        if (placeholders != null && values != null) {
            for (int i = 0; i < placeholders.length && i < values.length; i++) {
                // String.replace swaps every occurrence, so a placeholder used twice gets the same
                // value twice; entries beyond the shorter array are ignored.
                text = text.replace(placeholders[i], values[i]);
            }
        }
        if (TextUtils.isEmpty(delimiter)) {
            print(level, text);
        } else {
            // String.split drops trailing empty parts, so a template ending in the delimiter
            // prints no blank last line.
            for (String line : text.split(delimiter)) {
                print(level, line);
            }
        }
    }
}
