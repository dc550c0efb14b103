/*
 * Opens a session stamped with the current time, leaving any already open session in place.
 */
package analytics.session;

import android.content.Context;

/**
 * Opens a session for automatic page tracking when none is open.
 */
public class SessionStarter {

    public static void start(Context context) {
        SessionManager.getInstance().openSession(context, System.currentTimeMillis(), false);
    }
}
