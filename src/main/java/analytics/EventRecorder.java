/*
 * Turns an event call into one JSON object, stamps it with the current session id and queues it on
 * DelayedTaskScheduler's worker, where the EnvelopeUtils callback passes it on to EventReporter.
 * Both public methods swallow every error, so a bad map value or a scheduling failure drops the
 * event silently.
 */
package analytics;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import analytics.common.EnvelopeUtils;
import analytics.context.ContextProvider;
import analytics.core.DelayedTaskScheduler;
import analytics.session.EventReporter;
import analytics.session.SessionManager;

/**
 * The public event API: builds the event JSON and hands it, through the scheduler, to
 * EventReporter as a custom event (code 4097).
 */
public class EventRecorder {
    private static final int CUSTOM_EVENT_CODE = 4097;
    private static final EventRecorder INSTANCE = new EventRecorder();

    public static EventRecorder getInstance() {
        return INSTANCE;
    }

    /**
     * The event is {id, ts, value (when not -1), the page info's entries, cusp: attributes,
     * transp: transferred params, ap: ekv params}; empty maps are left out.
     */
    public void recordEvent(Context context, String eventId, Map attributes, long value,
            Map pageInfo, Map transProps, Map ekvParams) {
        try {
            JSONObject event = new JSONObject();
            event.put("id", eventId);
            event.put("ts", System.currentTimeMillis());
            // -1 is the sentinel for no value, so an event cannot carry a real value of -1.
            if (value != -1L) {
                event.put("value", value);
            }
            // Page info entries go to the top level, so a page key such as id or ts overwrites the
            // fields set above.
            putAll(event, pageInfo);
            putMap(event, "cusp", attributes);
            putMap(event, "transp", transProps);
            putMap(event, "ap", ekvParams);
            send(context, event);
        } catch (Throwable e) {
        }
    }

    /**
     * Records a ready-made event map (its id under "id"); ts is added when absent.
     */
    public void report(Context context, Map params) {
        if (params == null) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            putAll(event, params);
            if (!event.has("ts")) {
                event.put("ts", System.currentTimeMillis());
            }
            send(context, event);
        } catch (Throwable e) {
        }
    }

    /**
     * The event carries the current session's id as "__i", or "-1" when no session is open.
     */
    private void send(Context context, JSONObject event) throws Exception {
        String sessionId = SessionManager.getInstance().getCurrentSessionId();
        // TextUtils.isEmpty treats null and "" alike, so both become "-1".
        event.put("__i", TextUtils.isEmpty(sessionId) ? "-1" : sessionId);
        // resolve also records this context as the shared app context. EventReporter.getInstance
        // is called here on the caller's thread, ahead of the queued event, and its result is
        // unused.
        Context app = ContextProvider.resolve(context);
        EventReporter.getInstance(app);
        DelayedTaskScheduler.sendEvent(app, CUSTOM_EVENT_CODE, EnvelopeUtils.getCallback(app),
                event);
    }

    private static void putMap(JSONObject event, String key, Map map) throws Exception {
        if (map != null && !map.isEmpty()) {
            JSONObject obj = new JSONObject();
            putAll(obj, map);
            event.put(key, obj);
        }
    }

    private static void putAll(JSONObject obj, Map map) throws Exception {
        if (map == null) {
            return;
        }
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Entries with a null key are skipped and other keys are stringified. JSONObject.wrap
            // converts collections, arrays and maps to JSON types. A value it cannot wrap becomes
            // null, and put with null drops that key.
            if (entry.getKey() != null) {
                obj.put(String.valueOf(entry.getKey()), JSONObject.wrap(entry.getValue()));
            }
        }
    }
}
