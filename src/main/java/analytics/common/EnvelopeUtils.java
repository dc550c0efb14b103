/*
 * Adapts the scheduler's timeout callback into EventReporter message dispatch. The scheduled code
 * and payload arrive as onTimeout arguments and go to handleMessage for the captured context.
 * onEvent and createReport do nothing.
 */
package analytics.common;

import android.content.Context;

import org.json.JSONObject;

import analytics.core.EventListener;
import analytics.session.EventReporter;

/**
 * Gives the scheduler the listener that hands each scheduled (object, code) to
 * EventReporter.handleMessage.
 */
public class EnvelopeUtils {

    public static EventListener getCallback(final Context context) {
        return new EventListener() {
            @Override
            public void onEvent(Object payload) {
            }

            @Override
            public void onTimeout(Object payload, int code) {
                EventReporter.getInstance(context).handleMessage(payload, code);
            }

            @Override
            public JSONObject createReport(long timestamp) {
                return null;
            }
        };
    }
}
