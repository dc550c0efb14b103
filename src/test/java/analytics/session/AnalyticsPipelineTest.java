/*
 * Runs the analytics pipeline end to end under Robolectric. Each test resets the shared
 * singletons, then drives MainActivity or records events directly. It waits for the worker with
 * drain, then checks the envelope files and the events table. A session's closing envelope is
 * found by matching its id and a positive end time, which also tells it apart from the envelope
 * sent when the session starts.
 */
package analytics.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import analytics.EventRecorder;
import app.main.MainActivity;
import app.track.PageTracker;

import static org.robolectric.Shadows.shadowOf;

/**
 * The event pipeline and sessions as the app's start joins them: MainApplication (from the
 * manifest) registers the lifecycle dispatcher and page tracker; MainActivity's start and stop
 * open and close the session.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPipelineTest {
    /**
     * The Robolectric application returned by reset; envelopes and the database are read through
     * it.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The singletons outlive each test in the same JVM, so their state is rebuilt before every
        // test.
        app = AnalyticsTestSupport.reset();
    }

    private ActivityController<MainActivity> startActivity() throws Exception {
        // setup runs create, start and resume, which opens the session; drain then waits for the
        // work this queued.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        AnalyticsTestSupport.drain();
        return controller;
    }

    /** Stops the activity and waits past the 500 ms background timeout that ends the session. */
    private void stopActivity(ActivityController<MainActivity> controller) throws Exception {
        controller.pause().stop();
        // A real sleep with a 300 ms margin, so the timeout has fired before drain waits for the
        // work it queued.
        Thread.sleep(800);
        AnalyticsTestSupport.drain();
    }

    /**
     * Only the first entry of each sessions array is checked. An end_time that is absent or 0
     * reads as 0, so the opening envelope is skipped.
     */
    private static JSONObject findSessionEnvelope(List<JSONObject> envelopes, String sid) {
        for (JSONObject envelope : envelopes) {
            JSONObject analytics = envelope.optJSONObject("content").optJSONObject("analytics");
            JSONArray sessions = analytics == null ? null : analytics.optJSONArray("sessions");
            if (sessions != null && sessions.optJSONObject(0).optString("id").equals(sid)
                    && sessions.optJSONObject(0).optLong("end_time") > 0) {
                return envelope;
            }
        }
        return null;
    }

    @Test
    public void activityStartAndStopOpenAndCloseSession() throws Exception {
        ActivityController<MainActivity> controller = startActivity();
        String sid = SessionManager.getInstance().getCurrentSessionId();
        assertNotNull(sid);
        // the session start went out as instant data (header st = 1)
        boolean instant = false;
        // Any one matching envelope sets the flag, and the id is found by a plain text search of
        // the whole envelope.
        for (JSONObject envelope : AnalyticsTestSupport.envelopes(app)) {
            instant |= "1".equals(envelope.getJSONObject("header").optString("st"))
                    && envelope.toString().contains(sid);
        }
        assertTrue(instant);

        stopActivity(controller);
        assertNull(SessionManager.getInstance().getCurrentSessionId());
        JSONObject envelope = findSessionEnvelope(AnalyticsTestSupport.envelopes(app), sid);
        assertNotNull(envelope);
        assertTrue(envelope.getJSONObject("header").has("device_id"));
        // After packing, the stored copy of the session is gone, so readSessions finds no sessions
        // key.
        assertFalse(SessionStore.getInstance(app).readSessions(false).has("sessions"));
    }

    @Test
    public void pageEndAndEventArePackedThenCleaned() throws Exception {
        ActivityController<MainActivity> controller = startActivity();
        String sid = SessionManager.getInstance().getCurrentSessionId();
        PageTracker.getInstance().pageBegin("pipeline_page", "https://example.test/p", "s.1",
                Collections.singletonMap("k", "v"));
        // Advances the main looper's clock by 300 ms between page begin and page end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        PageTracker.getInstance().pageEnd(app, "pipeline_page");
        EventRecorder.getInstance().recordEvent(app, "buy", Collections.singletonMap("item", "7"),
                -1L, null, null, null);
        AnalyticsTestSupport.drain();
        stopActivity(controller);

        JSONObject envelope = findSessionEnvelope(AnalyticsTestSupport.envelopes(app), sid);
        assertNotNull(envelope);
        JSONArray ekv = envelope.getJSONObject("content").getJSONObject("analytics")
                .getJSONArray("ekv");
        JSONArray events = ekv.getJSONObject(0).getJSONArray(sid);
        // Exactly two events, in recording order: the page end first, then buy.
        assertEquals(2, events.length());
        JSONObject pageEnd = events.getJSONObject(0);
        assertEquals("$$_page_end", pageEnd.getString("id"));
        assertEquals("pipeline_page", pageEnd.getString("page_name"));
        JSONObject buy = events.getJSONObject(1);
        assertEquals("buy", buy.getString("id"));
        // cusp holds the event's custom map, here item 7.
        assertEquals("7", buy.getJSONObject("cusp").getString("item"));
        for (JSONObject event : new JSONObject[]{pageEnd, buy}) {
            assertTrue(event.has("rank") && event.has("uuid") && event.has("status"));
        }
        // The events table is emptied once its rows have gone into the envelope.
        assertTrue(AnalyticsTestSupport.storedEvents(app).isEmpty());
    }

    @Test
    public void recordedEventCarriesItsSessionIntoTheImmediateEnvelope() throws Exception {
        startActivity();
        String sid = SessionManager.getInstance().getCurrentSessionId();
        AnalyticsTestSupport.putConfig(app, "group_info",
                "{\"key\":\"RPT\",\"value\":\"g\",\"policy\":1}");
        // Recorded after the config is put, so the event is handled with group_info in place.
        EventRecorder.getInstance().recordEvent(app, "grouped", null, -1L, null, null, null);
        // stored (4105), then packed at once (8210)
        AnalyticsTestSupport.send(app, 4105, null);
        AnalyticsTestSupport.send(app, 8210, null);

        JSONObject packed = null;
        // Keeps the last envelope whose first ekv entry holds this session's events.
        for (JSONObject envelope : AnalyticsTestSupport.envelopes(app)) {
            JSONArray ekv = envelope.getJSONObject("content").getJSONObject("analytics").optJSONArray("ekv");
            if (ekv != null && ekv.getJSONObject(0).has(sid)) {
                packed = envelope;
            }
        }
        assertNotNull(packed);
        assertTrue(packed.toString().contains("\"grouped\""));
        // the header carries the manifest's version
        assertEquals("1.0", packed.getJSONObject("header").getString("app_version"));
        // As in the page test, nothing is left in the events table afterwards.
        assertTrue(AnalyticsTestSupport.storedEvents(app).isEmpty());
    }

    @Test
    public void silentModeDropsCustomEvent() throws Exception {
        // NO_WRAP keeps a trailing newline out of the Base64 text.
        AnalyticsTestSupport.putConfig(app, "currentDeviceEnable",
                Base64.encodeToString("False".getBytes(), Base64.NO_WRAP));
        // No activity is started here, so the event is recorded without a current session.
        EventRecorder.getInstance().recordEvent(app, "quiet", null, -1L, null, null, null);
        AnalyticsTestSupport.drain();
        // The flush stores whatever is buffered, so an empty table shows the event was dropped
        // before storage.
        assertTrue(AnalyticsTestSupport.flushAndRead(app).isEmpty());
    }

    @Test
    public void envelopeFailing101KeepsStoredData() throws Exception {
        // a file where the envelope folder belongs: the envelope cannot be kept
        assertTrue(new File(app.getFilesDir(), "envelopes").createNewFile());
        // Started after the file is made, so every envelope write in this test hits it.
        ActivityController<MainActivity> controller = startActivity();
        EventRecorder.getInstance().recordEvent(app, "kept", null, -1L, null, null, null);
        AnalyticsTestSupport.drain();
        stopActivity(controller);

        // The failed envelope write leaves the session and its kept event in the stored data.
        JSONObject stored = SessionStore.getInstance(app).readSessions(false);
        assertTrue(stored.has("sessions"));
        assertTrue(stored.toString().contains("\"kept\""));
    }

    @Test
    public void oversizePacketIsSplitWithEof() throws Exception {
        // The limit is put as text, like every value putConfig writes.
        AnalyticsTestSupport.putConfig(app, "max_packet_size", "1500");
        ActivityController<MainActivity> controller = startActivity();
        String sid = SessionManager.getInstance().getCurrentSessionId();
        // Six events, enough for the packet to pass the 1500 limit, as the eof check below
        // asserts.
        for (int i = 0; i < 6; i++) {
            EventRecorder.getInstance().recordEvent(app, "big" + i, null, -1L, null, null, null);
        }
        AnalyticsTestSupport.drain();
        stopActivity(controller);

        JSONObject envelope = findSessionEnvelope(AnalyticsTestSupport.envelopes(app), sid);
        assertNotNull(envelope);
        assertTrue(envelope.getJSONObject("header").getLong("eof") > 1500);
        assertFalse(envelope.getJSONObject("content").getJSONObject("analytics").has("ekv"));
        assertTrue(AnalyticsTestSupport.storedEvents(app).isEmpty());
    }
}
