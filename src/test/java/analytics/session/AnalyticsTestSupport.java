/*
 * reset drains the worker, then overwrites private fields of EventReporter, SessionManager and
 * LifecycleDispatcher by reflection. Each test therefore starts with no session, no active
 * activity and no buffered events. send and flushAndRead post codes to the scheduler and then
 * drain. storedEvents and envelopes read the results from the database and the files folder.
 */
package analytics.session;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import analytics.common.EnvelopeUtils;
import analytics.context.ContextProvider;
import analytics.core.DelayedTaskScheduler;
import analytics.core.EventListener;
import analytics.internal.AppInfo;

/**
 * Test support: points the process-wide analytics singletons at this test's application (a JVM
 * runs many Robolectric applications in turn), waits for the scheduler's worker, and reads what
 * the pipeline stored and built.
 */
public final class AnalyticsTestSupport {

    private AnalyticsTestSupport() {
    }

    public static Context reset() throws Exception {
        // Drained first, so work left by the previous test finishes before its fields are
        // overwritten.
        drain();
        Context app = RuntimeEnvironment.getApplication();
        ContextProvider.resolve(app);
        set(EventReporter.class, null, "appContext", app);
        EventReporter reporter = EventReporter.getInstance(app);
        // Drops buffered events. The reflective sets that follow give a fresh report policy, no
        // current session, no auto session, and a dispatcher with zero active activities and
        // started false.
        reporter.clearMemoryEvents();
        set(EventReporter.class, reporter, "reportPolicy", new EventReporter.ReportPolicyManager());
        set(SessionManager.class, SessionManager.getInstance(), "currentSessionId", null);
        set(SessionManager.class, SessionManager.getInstance(), "autoSession", false);
        set(LifecycleDispatcher.class, LifecycleDispatcher.getInstance(), "activeCount", 0);
        set(LifecycleDispatcher.class, LifecycleDispatcher.getInstance(), "started", false);
        set(LifecycleDispatcher.class, null, "appContext", app);
        AppInfo.setCurrentActivity(null);
        return app;
    }

    private static void set(Class<?> type, Object target, String name, Object value)
            throws Exception {
        // getDeclaredField finds only fields declared on that exact class, so a renamed field
        // throws NoSuchFieldException here.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Waits until the worker has run everything queued so far, and what that queued in turn.
     */
    public static void drain() throws InterruptedException {
        // Each round posts a sentinel behind the queued work and waits for it. Tasks queued by
        // those tasks land behind the sentinel, and the next round catches them, up to six levels
        // deep.
        for (int round = 0; round < 6; round++) {
            final CountDownLatch latch = new CountDownLatch(1);
            // Sent with code -1 and a null context. The latch is released only from onTimeout, so
            // a round ends when the scheduler calls that method for this listener.
            DelayedTaskScheduler.sendEvent(null, -1, new EventListener() {
                @Override
                public void onEvent(Object payload) {
                }

                @Override
                public void onTimeout(Object payload, int id) {
                    latch.countDown();
                }

                @Override
                public JSONObject createReport(long timestamp) {
                    return null;
                }
            }, null);
            // If the sentinel has not arrived after 10 seconds, the test fails instead of hanging.
            if (!latch.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("analytics worker did not finish");
            }
        }
    }

    /**
     * Hands (payload, code) to EventReporter.handleMessage as the scheduler does, and waits.
     */
    public static void send(Context context, int code, Object payload) throws Exception {
        DelayedTaskScheduler.sendEvent(context, code, EnvelopeUtils.getCallback(context), payload);
        drain();
    }

    public static void putConfig(Context context, String key, String value) {
        // commit writes at once, so the value is in place before the test's next step.
        context.getSharedPreferences("analytics_config", Context.MODE_PRIVATE).edit()
                .putString(key, value).commit();
    }

    /**
     * Every stored event (table events), oldest first.
     */
    public static List<JSONObject> storedEvents(Context context) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        File path = context.getDatabasePath("analytics_sessions.db");
        // No database file means no event was ever stored, so the list comes back empty.
        if (!path.exists()) {
            return events;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            // Each content column must hold a JSON object; any other text throws JSONException.
            Cursor c = db.rawQuery("SELECT content FROM events ORDER BY _id", null);
            while (c.moveToNext()) {
                events.add(new JSONObject(c.getString(0)));
            }
            c.close();
        } finally {
            db.close();
        }
        return events;
    }

    /**
     * Stores the buffered events (FLUSH_MEMORY) and returns every stored event.
     */
    public static List<JSONObject> flushAndRead(Context context) throws Exception {
        send(context, 4105, null);
        return storedEvents(context);
    }

    /**
     * The envelopes kept for sending, oldest first.
     */
    public static List<JSONObject> envelopes(Context context) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        // listFiles returns null when the folder is missing or is a plain file, as in the
        // envelope-failure test.
        File[] files = new File(context.getFilesDir(), "envelopes").listFiles();
        if (files == null) {
            return result;
        }
        // File ordering compares path names, so envelopes come back in file-name order.
        Arrays.sort(files);
        for (File file : files) {
            // Read as UTF-8; each file must hold one JSON object.
            result.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
        }
        return result;
    }
}
