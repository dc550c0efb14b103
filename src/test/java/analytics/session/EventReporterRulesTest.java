/*
 * Drives EventReporter by message code through the scheduler and checks what each rule leaves
 * behind: account switches, instant packets, stored events, page tracking, report-strategy choice
 * and codeless gating. Every test starts from AnalyticsTestSupport.reset(), which returns the
 * application context. The helpers use that context to send codes, flush and read stored events,
 * read sent envelopes and write config keys. Config is always written before the message it is
 * meant to affect. tearDown clears Logger.DEBUG because it is a static flag that one test turns
 * on.
 */
package analytics.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import analytics.common.ProfileStore;
import analytics.internal.Logger;
import analytics.internal.ReportPolicy;
import analytics.profile.ProfileListener;
import analytics.storage.ContextUtils;
import analytics.storage.PrefsUtils;
import app.main.MainActivity;
import app.track.PageTracker;

/**
 * The codes EventReporter.handleMessage takes, each delivered by the scheduler, grouped by rule.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReporterRulesTest {
    /**
     * Application context from reset(), handed to every helper and every singleton lookup below.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = AnalyticsTestSupport.reset();
    }

    @After
    public void tearDown() {
        // Clears the static flag even when strategyChosenForEachPolicy fails before its own reset,
        // so the flag cannot leak into later tests.
        Logger.DEBUG = false;
    }

    /**
     * Base64 without line breaks, the form in which the codeless switch keys are written below.
     */
    private static String b64(String value) {
        return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
    }

    private JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Reports whether any event read back after a flush has this id. org.json's optString gives ""
     * for events without an id, so those never match a non-empty id.
     */
    private boolean stored(String id) throws Exception {
        for (JSONObject event : AnalyticsTestSupport.flushAndRead(app)) {
            if (id.equals(event.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signInAndSignOffSwitchAccountAndSession() throws Exception {
        // Runs the main activity through its start-up and drains pending work, so the codes below
        // are handled against a running app.
        Robolectric.buildActivity(MainActivity.class).setup();
        AnalyticsTestSupport.drain();
        // Counts profile-change callbacks. The asserts expect one per real account switch and none
        // for a repeated sign-in or a sign-off with no account.
        final AtomicInteger changes = new AtomicInteger();
        EventReporter.getInstance(app).addProfileListener(new ProfileListener() {
            @Override
            public void onProfileChanged() {
                changes.incrementAndGet();
            }
        });
        // An ordinary event (code 4097) is sent first, so the session id read next is the one in
        // place before sign-in.
        AnalyticsTestSupport.send(app, 4097, json("{\"id\":\"before\"}"));
        String first = SessionManager.getInstance().getCurrentSessionId();
        long ts = System.currentTimeMillis();

        // Code 4101 signs in. The test expects a new session id, the uid stored as element 1 of
        // the profile, the "rank" preference set to 0 and exactly one listener call.
        AnalyticsTestSupport.send(app, 4101, json("{\"provider\":\"p\",\"uid\":\"u1\",\"ts\":" + ts + "}"));
        String signedIn = SessionManager.getInstance().getCurrentSessionId();
        assertNotEquals(first, signedIn);
        assertEquals("u1", ProfileStore.getProfile(app)[1]);
        assertEquals(0L, PrefsUtils.getPreferences(app).getLong("rank", -1));
        assertEquals(1, changes.get());
        // buildSessionsPayload(false) carries the signed-in account as active_user, with the uid
        // under "puid".
        JSONObject user = EventReporter.getInstance(app).buildSessionsPayload(false)
                .getJSONObject("active_user");
        assertEquals("p", user.getString("provider"));
        assertEquals("u1", user.getString("puid"));

        // the same account again: only the flush
        AnalyticsTestSupport.send(app, 4101, json("{\"provider\":\"p\",\"uid\":\"u1\",\"ts\":" + ts + "}"));
        assertEquals(signedIn, SessionManager.getInstance().getCurrentSessionId());
        assertEquals(1, changes.get());

        // Code 4102 signs off: the stored profile becomes null, the session id changes again and
        // the listener fires a second time.
        AnalyticsTestSupport.send(app, 4102, json("{\"ts\":" + ts + "}"));
        assertNull(ProfileStore.getProfile(app));
        String signedOff = SessionManager.getInstance().getCurrentSessionId();
        assertNotEquals(signedIn, signedOff);
        assertEquals(2, changes.get());

        // no account stored: nothing switches
        AnalyticsTestSupport.send(app, 4102, json("{\"ts\":" + ts + "}"));
        assertEquals(signedOff, SessionManager.getInstance().getCurrentSessionId());
        assertEquals(2, changes.get());
    }

    @Test
    public void instantPacketBuiltThenDroppedPastLimit() throws Exception {
        // A saved profile makes the instant packet carry active_user with puid u9.
        ProfileStore.saveProfile(app, "p", "u9");
        // Code 4352 starts instant session inst1. Code 4106 then adds an event tagged with "__ii"
        // naming that session.
        AnalyticsTestSupport.send(app, 4352, json("{\"id\":\"inst1\",\"ts\":1000}"));
        AnalyticsTestSupport.send(app, 4106, json("{\"__ii\":\"inst1\",\"id\":\"now\"}"));
        // network available: what was started is sent
        EventReporter.getInstance(app).notifyNetworkAvailable();
        AnalyticsTestSupport.drain();

        // Keeps the last sent envelope whose JSON text mentions inst1.
        JSONObject packet = null;
        for (JSONObject envelope : AnalyticsTestSupport.envelopes(app)) {
            if (envelope.toString().contains("inst1")) {
                packet = envelope;
            }
        }
        assertNotNull(packet);
        assertEquals("1", packet.getJSONObject("header").getString("st"));
        assertTrue(packet.getJSONObject("header").has("app_version"));
        JSONObject analytics = packet.getJSONObject("content").getJSONObject("analytics");
        assertEquals("u9", analytics.getJSONObject("active_user").getString("puid"));
        // Events are grouped under ekv by instant-session id, and the "__ii" tag is gone once the
        // event sits in its group.
        JSONObject instantEvent = analytics.getJSONArray("ekv").getJSONObject(0)
                .getJSONArray("inst1").getJSONObject(0);
        assertEquals("now", instantEvent.getString("id"));
        assertFalse(instantEvent.has("__ii"));
        // Once the packet is sent, no instant session remains stored.
        assertEquals(0, SessionStore.getInstance(app).readInstantSessions(false).length());

        // With max_packet_size at 100, the packet built by code 4353 for inst2 is neither sent nor
        // kept. The envelope count stays the same and the instant store stays empty.
        AnalyticsTestSupport.putConfig(app, "max_packet_size", "100");
        int before = AnalyticsTestSupport.envelopes(app).size();
        AnalyticsTestSupport.send(app, 4352, json("{\"id\":\"inst2\",\"ts\":2000}"));
        AnalyticsTestSupport.send(app, 4353, null);
        assertEquals(before, AnalyticsTestSupport.envelopes(app).size());
        assertEquals(0, SessionStore.getInstance(app).readInstantSessions(false).length());
    }

    @Test
    public void timedEventAndFlushStoreEvents() throws Exception {
        // Code 4098 with a duration "du" ends up stored like an ordinary event and is found by its
        // id after a flush.
        AnalyticsTestSupport.send(app, 4098, json("{\"id\":\"timed\",\"du\":30}"));
        assertTrue(stored("timed"));
    }

    @Test
    public void pageMessagesReachTracker() throws Exception {
        PageTracker tracker = PageTracker.getInstance();
        // Code 4128 takes a plain string that becomes the "url" of the tracker's ekv parameters.
        // Code 4130 copies the "transp" object into the pending parameters.
        AnalyticsTestSupport.send(app, 4128, "ekv://manual");
        assertEquals("ekv://manual", tracker.getEkvParams().get("url"));
        AnalyticsTestSupport.send(app, 4130, json("{\"transp\":{\"t\":\"1\"}}"));
        assertEquals("1", tracker.getPendingParams().get("t"));
        tracker.setNextPageParams(null);

        // Code 4129 attaches page_property to the open page pm_page, and code 4121 ends it. The
        // stored page end must carry those properties under "cusp".
        tracker.pageBegin("pm_page", null, null, null);
        AnalyticsTestSupport.send(app, 4129,
                json("{\"page_name\":\"pm_page\",\"page_property\":{\"k\":\"v\"}}"));
        AnalyticsTestSupport.send(app, 4121, "pm_page");
        // Runs main-looper work that falls due within 500 ms, then drains what is still queued,
        // before the stored events are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AnalyticsTestSupport.drain();
        JSONObject pageEnd = null;
        for (JSONObject event : AnalyticsTestSupport.flushAndRead(app)) {
            if ("pm_page".equals(event.optString("page_name"))) {
                pageEnd = event;
            }
        }
        assertEquals("v", pageEnd.getJSONObject("cusp").getString("k"));

        tracker.pageBegin("vis_page", null, null, null);
        // Code 8197 blanks the current page_name and code 8196 restores vis_page. Code 8195, given
        // that page name, blanks it again.
        AnalyticsTestSupport.send(app, 8197, null);
        assertEquals("", tracker.getPageParams().get("page_name"));
        AnalyticsTestSupport.send(app, 8196, null);
        assertEquals("vis_page", tracker.getPageParams().get("page_name"));
        AnalyticsTestSupport.send(app, 8195, "vis_page");
        assertEquals("", tracker.getPageParams().get("page_name"));

        // Code 4118 takes a two-element array holding a page record and the number 5. After
        // draining, a stored $$_page_end event named queued must appear.
        AnalyticsTestSupport.send(app, 4118, new JSONArray("[{\"page_name\":\"queued\","
                + "\"duration\":300,\"page_start\":1,\"track_type\":\"2\",\"cusp\":{\"k\":\"v\"}}, 5]"));
        AnalyticsTestSupport.drain();
        boolean queued = false;
        for (JSONObject event : AnalyticsTestSupport.flushAndRead(app)) {
            // the queued page end keeps its own cusp entries beside the ignore flag
            queued |= "queued".equals(event.optString("page_name"))
                    && "$$_page_end".equals(event.optString("id"))
                    && "v".equals(event.getJSONObject("cusp").optString("k"));
        }
        assertTrue(queued);
    }

    /**
     * Writes both keys, then builds a fresh manager and calls refreshPolicy so that the new config
     * is read before the strategy is taken. The interval is in seconds: "120" yields 120000 ms.
     */
    private ReportPolicy.ReportStrategy strategyFor(String policy, String interval) {
        AnalyticsTestSupport.putConfig(app, "report_policy", policy);
        AnalyticsTestSupport.putConfig(app, "report_interval", interval);
        EventReporter.ReportPolicyManager manager = new EventReporter.ReportPolicyManager();
        manager.refreshPolicy();
        return manager.getStrategy();
    }

    /**
     * Writes a group_info JSON whose "policy" picks the strategy. Unlike strategyFor, this makes
     * no refreshPolicy call, so the constructor alone must pick up group_info.
     */
    private ReportPolicy.ReportStrategy strategyForGroup(int policy) {
        AnalyticsTestSupport.putConfig(app, "group_info",
                "{\"key\":\"RPT\",\"value\":\"g\",\"policy\":" + policy + "}");
        return new EventReporter.ReportPolicyManager().getStrategy();
    }

    @Test
    public void strategyChosenForEachPolicy() throws Exception {
        ReportPolicy.ReportStrategy batch = strategyFor("6", "120");
        assertTrue(batch instanceof ReportPolicy.ReportStrategyBatch);
        assertEquals(120000L, ((ReportPolicy.ReportStrategyBatch) batch).getInterval());
        ReportPolicy.ReportStrategy quasi = strategyFor("11", "5");
        assertEquals(5000L, ((ReportPolicy.ReportStrategyQuasiRealtime) quasi).getInterval());
        // other valid config policies and invalid ones fall back to quasi-realtime every 3 s
        for (String other : new String[]{"1", "42"}) {
            assertEquals(3000L, ((ReportPolicy.ReportStrategyQuasiRealtime) strategyFor(other, "5"))
                    .getInterval());
        }
        // With integrated_test set and Logger.DEBUG on, the same batch config yields the instant
        // strategy instead.
        AnalyticsTestSupport.putConfig(app, "integrated_test", "1");
        Logger.DEBUG = true;
        assertTrue(strategyFor("6", "120") instanceof ReportPolicy.ReportStrategyInstant);
        Logger.DEBUG = false;

        // Group policies map 0 to off, 1 to default, 4 to fixed, 5 to no-session, 6 to batch, 8 to
        // idle and 11 to quasi-realtime. An unknown value such as 99 falls back to default, not to
        // quasi-realtime as an unknown config policy does.
        assertTrue(strategyForGroup(0) instanceof ReportPolicy.ReportStrategyOff);
        assertTrue(strategyForGroup(1) instanceof ReportPolicy.ReportStrategyDefault);
        assertTrue(strategyForGroup(4) instanceof ReportPolicy.ReportStrategyFixed);
        assertTrue(strategyForGroup(5) instanceof ReportPolicy.ReportStrategyNoSession);
        assertTrue(strategyForGroup(6) instanceof ReportPolicy.ReportStrategyBatch);
        assertTrue(strategyForGroup(8) instanceof ReportPolicy.ReportStrategyIdle);
        assertTrue(strategyForGroup(11) instanceof ReportPolicy.ReportStrategyQuasiRealtime);
        assertTrue(strategyForGroup(99) instanceof ReportPolicy.ReportStrategyDefault);
        // Once ab_test is set, group policy 6 gives the codeless strategy instead of batch.
        AnalyticsTestSupport.putConfig(app, "ab_test", "1");
        assertTrue(strategyForGroup(6) instanceof ReportPolicy.ReportStrategyCodeless);
    }

    @Test
    public void strategiesDecideFromLastSend() {
        analytics.storage.StatTracker tracker = ContextUtils.getStatTracker(app);
        ReportPolicy.ReportStrategyBatch batch = new ReportPolicy.ReportStrategyBatch(tracker, 60000);
        ReportPolicy.ReportStrategyFixed fixed = new ReportPolicy.ReportStrategyFixed(tracker);
        ReportPolicy.ReportStrategyQuasiRealtime quasi = new ReportPolicy.ReportStrategyQuasiRealtime();
        quasi.setInterval(60000);
        // With a send marked just now, batch (60 s) and fixed both hold back. Quasi-realtime holds
        // back too unless its argument is true.
        tracker.markSent(System.currentTimeMillis());
        assertFalse(batch.shouldSend(false));
        assertFalse(fixed.shouldSend(true));
        assertFalse(quasi.shouldSend(false));
        assertTrue(quasi.shouldSend(true));
        // A last send two days back (172800000 ms) is past every interval, so all three send. Off
        // refuses even on true, and default refuses on false.
        tracker.markSent(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        assertTrue(batch.shouldSend(false));
        assertTrue(fixed.shouldSend(false));
        assertTrue(quasi.shouldSend(false));
        assertFalse(new ReportPolicy.ReportStrategyOff().shouldSend(true));
        assertFalse(new ReportPolicy.ReportStrategyDefault().shouldSend(false));
    }

    @Test
    public void codelessSwitchesGatePageEndsAndClicks() throws Exception {
        // Template for a manual page end (track_type "2") whose element_type is filled with
        // Activity or Fragment.
        String activityPage = "{\"id\":\"$$_page_end\",\"track_type\":\"2\",\"page_name\":\"%s\","
                + "\"ap\":{\"element_type\":\"%s\"}}";
        // codelessStatus "2" drops off_all. With codelessStatus "1" and the Activity page switch
        // at "2", off_act is dropped. The Fragment page switch at "1" lets on_frag through, and at
        // "9" it drops off_frag.
        AnalyticsTestSupport.putConfig(app, "codelessStatus", b64("2"));
        AnalyticsTestSupport.send(app, 4097, json(String.format(activityPage, "off_all", "Activity")));
        AnalyticsTestSupport.putConfig(app, "codelessStatus", b64("1"));
        AnalyticsTestSupport.putConfig(app, "codelessCollectorPageStatus", b64("2"));
        AnalyticsTestSupport.send(app, 4097, json(String.format(activityPage, "off_act", "Activity")));
        AnalyticsTestSupport.putConfig(app, "codelessCollectorFGPageStatus", b64("1"));
        AnalyticsTestSupport.send(app, 4097, json(String.format(activityPage, "on_frag", "Fragment")));
        AnalyticsTestSupport.putConfig(app, "codelessCollectorFGPageStatus", b64("9"));
        AnalyticsTestSupport.send(app, 4097, json(String.format(activityPage, "off_frag", "Fragment")));
        // automatic page ends pass every switch
        AnalyticsTestSupport.putConfig(app, "codelessStatus", b64("2"));
        AnalyticsTestSupport.send(app, 4097, json("{\"id\":\"$$_page_end\",\"track_type\":\"0\","
                + "\"page_name\":\"auto_page\"}"));
        List<JSONObject> events = AnalyticsTestSupport.flushAndRead(app);
        StringBuilder pages = new StringBuilder();
        for (JSONObject event : events) {
            pages.append(event.optString("page_name")).append(',');
        }
        // Only on_frag and the automatic (track_type "0") page end survive, in the order they were
        // sent.
        assertEquals("on_frag,auto_page,", pages.toString());

        // Click template: event_type_id 2101 with an element_type.
        String click = "{\"id\":\"%s\",\"event_type_id\":\"2101\",\"ap\":{\"element_type\":\"%s\"}}";
        AnalyticsTestSupport.putConfig(app, "codelessStatus", b64("1"));
        // Click switch "2" drops click_off but not manual_on, which has no event_type_id, and
        // switch "1" lets click_on through. Listing Button in codeless_type_blacklist drops
        // click_black, and sample_rate "0" drops sampled_out.
        AnalyticsTestSupport.putConfig(app, "codelessClickEventStatus", b64("2"));
        AnalyticsTestSupport.send(app, 4097, json(String.format(click, "click_off", "Button")));
        AnalyticsTestSupport.send(app, 4097, json("{\"id\":\"manual_on\"}"));
        AnalyticsTestSupport.putConfig(app, "codelessClickEventStatus", b64("1"));
        AnalyticsTestSupport.send(app, 4097, json(String.format(click, "click_on", "Button")));
        AnalyticsTestSupport.putConfig(app, "codeless_type_blacklist", "Switch,Button");
        AnalyticsTestSupport.send(app, 4097, json(String.format(click, "click_black", "Button")));
        AnalyticsTestSupport.putConfig(app, "sample_rate", "0");
        AnalyticsTestSupport.send(app, 4097, json("{\"id\":\"sampled_out\"}"));
        assertFalse(stored("click_off"));
        assertTrue(stored("manual_on"));
        assertTrue(stored("click_on"));
        assertFalse(stored("click_black"));
        assertFalse(stored("sampled_out"));
    }
}
