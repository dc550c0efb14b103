/*
 * Builds a StatTracker for the context given by ContextProvider.resolve. Each call makes a new
 * tracker, but every tracker reads the same stored time.
 */
package analytics.storage;

import android.content.Context;

import analytics.context.ContextProvider;

/**
 * Gives the send-time tracker of the app.
 */
public class ContextUtils {

    public static StatTracker getStatTracker(Context context) {
        return new StatTracker(ContextProvider.resolve(context));
    }
}
