/*
 * Two static helpers: dispatch writes one debug line naming the event, process and payload, and
 * notifyProfileChange sends a broadcast describing an account change.
 */
package analytics.session;

import android.content.Context;
import android.content.Intent;

import analytics.context.ContextProvider;
import logging.TrackLog;

/**
 * Notifications of the pipeline: each stored, received and packed payload is logged, and account
 * changes are broadcast to the app's own processes (action <package>.analytics.PROFILE_CHANGE).
 */
public class EventDispatcher {
    private static final String TAG = "QtTrackRT";

    public static void dispatch(String processName, String eventName, Object payload) {
        TrackLog.debug(TAG, "--->>> " + eventName + " [" + processName + "]: " + payload);
    }

    public static void notifyProfileChange(String processName, boolean signedIn, String puid) {
        Context context = ContextProvider.getAppContext();
        // Without an application context nothing is broadcast and no error is raised.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context.getPackageName() + ".analytics.PROFILE_CHANGE");
        // Setting the package limits delivery to receivers in the app's own package, matching the
        // package-prefixed action.
        intent.setPackage(context.getPackageName());
        intent.putExtra("process", processName);
        intent.putExtra("signed_in", signedIn);
        intent.putExtra("puid", puid);
        context.sendBroadcast(intent);
    }
}
