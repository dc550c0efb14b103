/*
 * Persists analytics data in one SQLite database with five tables: events and errors, sessions
 * with start and end times, and instant sessions and instant events that are read and deleted
 * separately. Writers insert rows, the read methods build one JSON payload per kind, and the
 * delete methods remove the rows that were packed, so the expected order is read, send, delete,
 * then the cleanup call that closes the database. Public data methods lock the instance, which
 * getInstance keeps per application context.
 */
package analytics.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import analytics.internal.Logger;
import analytics.utils.DeviceUtils;

/**
 * 本地存储：事件、会话、错误、即时会话及即时事件（SQLite）。 Events are kept with the session id they
 * were given; those without one ("" or "-1") wait for flush and are neither read nor deleted
 * before. Sessions and instant sessions keep the app version (__av) and version code (__vc) they
 * started under.
 */
public class SessionStore {
    private static final String DB_NAME = "analytics_sessions.db";
    /**
     * Both cover the two markers for a missing session id, "" and "-1"; flush rewrites NO_SESSION
     * rows, and every read or delete of normal events uses WITH_SESSION.
     */
    private static final String NO_SESSION = "session_id IN ('', '-1')";
    private static final String WITH_SESSION = "session_id NOT IN ('', '-1')";
    /**
     * Replaced, not shared, when getInstance sees a different context, so this field holds only
     * the latest store.
     */
    private static SessionStore instance;
    private final Context context;
    private final Helper helper;

    private SessionStore(Context context) {
        this.context = context;
        this.helper = new Helper(context);
    }

    /**
     * One store per application context.
     */
    public static synchronized SessionStore getInstance(Context context) {
        // Falls back to the given context when it has no application context; a null context stays
        // null.
        Context app = context == null ? null : context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        // Compared by identity; an app's application context is one object, so normally one store
        // and one helper serve the process.
        if (instance == null || instance.context != app) {
            instance = new SessionStore(app);
        }
        return instance;
    }

    public synchronized void saveEvents(JSONArray events) {
        if (events == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            // Nulls, non-objects and empty objects are skipped, so one bad element does not stop
            // the rest.
            if (event == null || event.length() == 0) {
                continue;
            }
            ContentValues values = new ContentValues();
            // optString gives "" when __i is absent, so such an event waits in the no-session
            // group until flush assigns an id.
            values.put("session_id", event.optString("__i"));
            values.put("content", event.toString());
            db.insert("events", null, values);
        }
    }

    /**
     * 为无会话的已存事件补上当前会话id。
     */
    public synchronized void flush() {
        String sid = SessionManager.getInstance().getCurrentSessionId();
        // Without an open session nothing changes and the events keep waiting.
        if (sid == null || sid.length() == 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("session_id", sid);
        // Only rows marked "" or "-1" are rewritten, so events already tied to an older session
        // keep it.
        helper.getWritableDatabase().update("events", values, NO_SESSION, null);
    }

    public synchronized void saveSession(String id, long startTime) {
        ContentValues values = versioned();
        values.put("id", id);
        values.put("start_time", startTime);
        // 0 in end_time marks an open session; readSessions without finalize and deleteSessions
        // with finishedOnly both rely on it.
        values.put("end_time", 0L);
        values.put("duration", 0L);
        // Overwrites a row with the same id instead of failing.
        helper.getWritableDatabase().insertWithOnConflict("sessions", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Ends the session: end_time and duration (ms) are set.
     */
    public synchronized void endSession(String id, long endTime) {
        // duration is computed in SQL from the stored start: started at 1000 and ended at 4500
        // gives 3500. An unknown id updates nothing.
        helper.getWritableDatabase().execSQL(
                "UPDATE sessions SET end_time = ?, duration = ? - start_time WHERE id = ?",
                new Object[]{endTime, endTime, id});
    }

    /**
     * The analytics payload of the stored data: "sessions" (ended ones, or all with finalize),
     * "ekv" ([{session id: [events]}]) and "error", each only when it has entries.
     */
    public synchronized JSONObject readSessions(boolean finalize) {
        JSONObject payload = new JSONObject();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            JSONArray sessions = new JSONArray();
            // Without finalize only ended sessions are read, oldest start first; with finalize
            // open ones are included, with end_time and duration 0.
            Cursor c = db.query("sessions", null, finalize ? null : "end_time > 0", null, null,
                    null, "start_time");
            try {
                while (c.moveToNext()) {
                    JSONObject s = new JSONObject();
                    s.put("id", c.getString(c.getColumnIndexOrThrow("id")));
                    s.put("start_time", c.getLong(c.getColumnIndexOrThrow("start_time")));
                    s.put("end_time", c.getLong(c.getColumnIndexOrThrow("end_time")));
                    s.put("duration", c.getLong(c.getColumnIndexOrThrow("duration")));
                    sessions.put(s);
                }
            } finally {
                c.close();
            }
            if (sessions.length() > 0) {
                payload.put("sessions", sessions);
            }
            // Read in the same locked call, so no writer on this instance runs between the session
            // and event reads.
            JSONArray ekv = readEvents(db, "events", WITH_SESSION, null);
            if (ekv.length() > 0) {
                payload.put("ekv", ekv);
            }
            JSONArray errors = new JSONArray();
            c = db.query("errors", new String[]{"content"}, null, null, null, null, "_id");
            try {
                while (c.moveToNext()) {
                    // Error rows hold JSON text parsed back into objects; one unparseable row ends
                    // the reading through the catch.
                    errors.put(new JSONObject(c.getString(0)));
                }
            } finally {
                c.close();
            }
            if (errors.length() > 0) {
                payload.put("error", errors);
            }
        } catch (Throwable e) {
            // The parts gathered before the failure are still returned, so the payload can be
            // partial.
            Logger.printError(e);
        }
        return payload;
    }

    /**
     * Events grouped by session id, in stored order, without their __i key.
     */
    private JSONArray readEvents(SQLiteDatabase db, String table, String where, String[] args)
            throws Exception {
        // LinkedHashMap orders groups by each session's first event, and _id order keeps events in
        // insertion order within a group.
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        Cursor c = db.query(table, new String[]{"session_id", "content"}, where, args, null,
                null, "_id");
        try {
            while (c.moveToNext()) {
                String sid = c.getString(0);
                JSONObject event = new JSONObject(c.getString(1));
                // __i is dropped because the group key already carries the id: rows
                // (s1,{__i:s1,k:a}), (s2,{k:b}), (s1,{k:c}) become
                // [{s1:[{k:a},{k:c}]},{s2:[{k:b}]}].
                event.remove("__i");
                if (!groups.containsKey(sid)) {
                    groups.put(sid, new JSONArray());
                }
                groups.get(sid).put(event);
            }
        } finally {
            c.close();
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
            result.put(new JSONObject().put(group.getKey(), group.getValue()));
        }
        return result;
    }

    /**
     * Deletes the ended sessions (finishedOnly), or every session.
     */
    public synchronized void deleteSessions(boolean finishedOnly, boolean includeOpen) {
        // The end_time > 0 filter applies only with finishedOnly true and includeOpen false; any
        // other combination deletes every session row.
        helper.getWritableDatabase().delete("sessions",
                finishedOnly && !includeOpen ? "end_time > 0" : null, null);
    }

    /**
     * Deletes the events that had a session, that is those readSessions packed.
     */
    public synchronized void deleteEvents() {
        // Rows still waiting for a session id survive, matching what readSessions left out.
        helper.getWritableDatabase().delete("events", WITH_SESSION, null);
    }

    public synchronized void deleteErrors() {
        helper.getWritableDatabase().delete("errors", null, null);
    }

    /**
     * Ends a cleanup: the database is closed until it is next used.
     */
    public synchronized void finishCleanup() {
        // SQLiteOpenHelper reopens the database on the next getReadableDatabase or
        // getWritableDatabase call, so later use still works.
        helper.close();
    }

    public synchronized void finishInstantCleanup() {
        helper.close();
    }

    public synchronized void saveInstantSession(String id, long startTime) {
        ContentValues values = versioned();
        values.put("id", id);
        values.put("start_time", startTime);
        // Same replace-on-conflict rule as saveSession, with no end time since instant sessions
        // record only their start.
        helper.getWritableDatabase().insertWithOnConflict("instant_sessions", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void saveInstantEvent(String sessionId, String content, int type) {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("content", content);
        values.put("type", type);
        // Unlike saveEvents, the session id and content are stored as given, with no check for
        // empty values.
        helper.getWritableDatabase().insert("instant_events", null, values);
    }

    /**
     * 即时数据："sessions" (each with id and start_time) and "ekv" of the instant events, each
     * only when it has entries.
     */
    public synchronized JSONObject readInstantSessions(boolean finalize) {
        JSONObject payload = new JSONObject();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            JSONArray sessions = new JSONArray();
            Cursor c = db.query("instant_sessions", new String[]{"id", "start_time"}, null, null,
                    null, null, "start_time");
            try {
                while (c.moveToNext()) {
                    sessions.put(new JSONObject().put("id", c.getString(0))
                            .put("start_time", c.getLong(1)));
                }
            } finally {
                c.close();
            }
            if (sessions.length() > 0) {
                payload.put("sessions", sessions);
            }
            // Every instant event is read whatever its session id, unlike the WITH_SESSION filter
            // for normal events.
            JSONArray ekv = readEvents(db, "instant_events", null, null);
            if (ekv.length() > 0) {
                payload.put("ekv", ekv);
            }
        } catch (Throwable e) {
            Logger.printError(e);
        }
        return payload;
    }

    public synchronized void deleteInstantSessions(boolean withEvents, boolean keepOpen) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("instant_sessions", null, null);
        if (withEvents) {
            // Instant events survive unless withEvents is true.
            db.delete("instant_events", null, null);
        }
    }

    public synchronized void deleteInstantSession(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes one instant session and the instant events stored under the same id.
        db.delete("instant_sessions", "id = ?", new String[]{id});
        db.delete("instant_events", "session_id = ?", new String[]{id});
    }

    /**
     * Not synchronized itself, but getVersionInfo is, so the check still reads under the lock.
     */
    public boolean hasNoVersionInfo() {
        return getVersionInfo() == null;
    }

    /**
     * {__av, __vc} of the oldest stored session, or null.
     */
    public synchronized JSONObject getVersionInfo() {
        return versionInfo("sessions");
    }

    public boolean hasNoInstantVersionInfo() {
        return getInstantVersionInfo() == null;
    }

    public synchronized JSONObject getInstantVersionInfo() {
        return versionInfo("instant_sessions");
    }

    private JSONObject versionInfo(String table) {
        try {
            // Ordered by start_time with limit 1, so the oldest session's versions are returned;
            // null when the table is empty or the query fails.
            Cursor c = helper.getReadableDatabase().query(table,
                    new String[]{"app_version", "version_code"}, null, null, null, null,
                    "start_time", "1");
            try {
                if (c.moveToFirst()) {
                    // version_code is stored as text, so __vc is a string such as "12", not a
                    // number.
                    return new JSONObject().put("__av", c.getString(0))
                            .put("__vc", c.getString(1));
                }
            } finally {
                c.close();
            }
        } catch (Throwable e) {
            Logger.printError(e);
        }
        return null;
    }

    private ContentValues versioned() {
        ContentValues values = new ContentValues();
        values.put("app_version", DeviceUtils.getAppVersionName(context));
        values.put("version_code", String.valueOf(DeviceUtils.getAppVersionCode(context)));
        return values;
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Database version 1; onCreate builds all five tables the first time the file is
            // opened.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // events and errors share a layout with an autoincrement _id, which the readers use to
            // keep insertion order.
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " session_id TEXT, content TEXT)");
            // sessions and instant_sessions use the session id as primary key, which lets
            // CONFLICT_REPLACE in the save methods replace a row instead of duplicating it.
            db.execSQL("CREATE TABLE sessions (id TEXT PRIMARY KEY, start_time INTEGER,"
                    + " end_time INTEGER, duration INTEGER, app_version TEXT, version_code TEXT)");
            db.execSQL("CREATE TABLE errors (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " session_id TEXT, content TEXT)");
            db.execSQL("CREATE TABLE instant_sessions (id TEXT PRIMARY KEY, start_time INTEGER,"
                    + " app_version TEXT, version_code TEXT)");
            db.execSQL("CREATE TABLE instant_events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " session_id TEXT, content TEXT, type INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
