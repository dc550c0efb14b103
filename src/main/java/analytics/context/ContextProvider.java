/*
 * Shared holder of one application context that any caller can refresh by passing a context to
 * resolve; getAppContext only reads it and is null until the first non-null resolve.
 */
package analytics.context;

import android.content.Context;

/**
 * Holds the application context. resolve keeps the latest non-null context it is given (as its
 * application context) and returns it; a null argument gives the stored one.
 */
public class ContextProvider {
    private static volatile Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static Context resolve(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
        return appContext;
    }
}
