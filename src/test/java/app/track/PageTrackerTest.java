/*
 * Drives the PageTracker singleton through page begins and ends, URL offers and page-view calls,
 * advancing the paused main looper to move time, and checks the events the analytics layer stores.
 * Because the tracker outlives each test, every test ends the pages it begins, and
 * AnalyticsTestSupport.reset runs before each test.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.session.AnalyticsTestSupport;

/**
 * PageTracker as the app's start sets it up (init in MainApplication); its events are read back
 * from the analytics store.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTrackerTest {
    private Context app;
    private final PageTracker tracker = PageTracker.getInstance();

    @Before
    public void setUp() throws Exception {
        // reset returns the application context that pageEnd and the store reads take.
        app = AnalyticsTestSupport.reset();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward, running whatever it has scheduled in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private JSONObject lastEvent(String id) throws Exception {
        List<JSONObject> events = AnalyticsTestSupport.flushAndRead(app);
        // Scans from the newest event back, so the latest event with that id wins; returns null if
        // there is none.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (id.equals(events.get(i).optString("id"))) {
                return events.get(i);
            }
        }
        return null;
    }

    @Test
    public void longVisitSendsPageEndWithItsFields() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("tab", "home");
        tracker.pageBegin("page_long", "u", "spm.a", params);
        tracker.setPageProperty("page_long", Collections.singletonMap("extra", "1"));
        tracker.setPageProperty("page_never_begun", Collections.singletonMap("x", "1"));
        // Next-page params set before page_next begins show up as page_long's transp below.
        tracker.setNextPageParams(Collections.singletonMap("from", "banner"));
        tracker.pageBegin("page_next", null, "spm.b", null);
        idle(250);
        long before = System.currentTimeMillis();
        tracker.pageEnd(app, "page_long");
        AnalyticsTestSupport.drain();

        JSONObject event = lastEvent("$$_page_end");
        assertEquals("page_long", event.getString("page_name"));
        // idle(250) lies between begin and end, so the duration is at least 250.
        assertTrue(event.getLong("duration") >= 250);
        assertTrue(event.getLong("page_start") <= before);
        assertEquals("0", event.getString("track_type"));
        // cusp merges the begin params, the later property and $$_ignore.
        JSONObject cusp = event.getJSONObject("cusp");
        assertEquals("home", cusp.getString("tab"));
        assertEquals("1", cusp.getString("extra"));
        assertEquals("1", cusp.getString("$$_ignore"));
        assertEquals("banner", event.getJSONObject("transp").getString("from"));
        assertEquals("page_long", event.getString("ref_page_name"));
        // Ends page_next too, so no page stays open for later tests.
        tracker.pageEnd(app, "page_next");
    }

    @Test
    public void shortVisitIsSent500msLater() throws Exception {
        tracker.pageBegin("page_short", null, null, null);
        idle(100);
        tracker.pageEnd(app, "page_short");
        AnalyticsTestSupport.drain();
        // After 100 ms on the page, nothing for page_short is stored yet; early may be null or an
        // event for another page.
        JSONObject early = lastEvent("$$_page_end");
        assertTrue(early == null || !"page_short".equals(early.optString("page_name")));
        // The remaining 500 ms lets the delayed page_end go out.
        idle(500);
        AnalyticsTestSupport.drain();
        assertEquals("page_short", lastEvent("$$_page_end").getString("page_name"));
    }

    @Test
    public void spmIdsShiftAndNextPageParamsFillThem() {
        tracker.pageBegin("spm_1", null, "a", null);
        tracker.pageBegin("spm_2", null, "b", null);
        // Each begin shifts the previous spm-cnt into spm-url: a, then b, gives url a and cnt b.
        assertEquals("a", tracker.getSpmUrl());
        assertEquals("b", tracker.getSpmCnt());
        Map<String, String> next = new HashMap<>();
        next.put("spm-pre", "X");
        next.put("spm-url", "Y");
        // Next-page spm-pre and spm-url fill those values for the following begin in place of the
        // shifted ones, while that begin still sets cnt to Z.
        tracker.setNextPageParams(next);
        tracker.pageBegin("spm_3", null, "Z", null);
        assertEquals("X", tracker.getSpmPre());
        assertEquals("Y", tracker.getSpmUrl());
        assertEquals("Z", tracker.getSpmCnt());
        for (String page : new String[]{"spm_1", "spm_2", "spm_3"}) {
            tracker.pageEnd(app, page);
        }
    }

    @Test
    public void urlsAndEndedPageName() {
        tracker.offerPageUrl("page://one");
        assertEquals("page://one", tracker.getPageUrlParams().get("url"));
        // Each offer keeps the previous URL as ref_url, and the EKV pair below works the same way.
        tracker.offerPageUrl("page://two");
        assertEquals("page://one", tracker.getPageUrlParams().get("ref_url"));
        assertEquals("page://two", tracker.getPageUrlParams().get("url"));
        tracker.offerEkvUrl("ekv://one");
        tracker.offerEkvUrl("ekv://two");
        assertEquals("ekv://one", tracker.getEkvParams().get("ref_url"));
        assertEquals("ekv://two", tracker.getEkvParams().get("url"));

        tracker.pageBegin("named_page", null, null, null);
        assertEquals("named_page", tracker.getPageParams().get("page_name"));
        tracker.pageEnd(app, "named_page");
        // Ending a page leaves page_name as an empty string, not absent.
        assertEquals("", tracker.getPageParams().get("page_name"));
    }

    @Test
    public void reportAndPageViewCallsReachEventRecorder() throws Exception {
        Map<String, Object> report = new HashMap<>();
        report.put("id", "reported");
        tracker.reportEvent(report);
        // The arguments are the event id, page params, cusp and ap, as the checks on cusp a and ap
        // e show.
        tracker.sendPageViewEvent("pv_plain", Collections.singletonMap("page_name", "p1"),
                Collections.singletonMap("a", "1"), Collections.singletonMap("e", "1"));
        tracker.setNextPageParams(Collections.singletonMap("next", "n"));
        // This variant takes a transp map before ap.
        tracker.sendPageViewAndClearNext("pv_clear", Collections.singletonMap("page_name", "p2"),
                Collections.singletonMap("a", "2"), Collections.singletonMap("pv", "2"),
                Collections.singletonMap("e", "2"));
        AnalyticsTestSupport.drain();

        assertTrue(lastEvent("reported") != null);
        JSONObject plain = lastEvent("pv_plain");
        assertEquals("1", plain.getJSONObject("cusp").getString("a"));
        assertEquals("1", plain.getJSONObject("ap").getString("e"));
        JSONObject clear = lastEvent("pv_clear");
        assertEquals("2", clear.getJSONObject("transp").getString("pv"));
        assertEquals("2", clear.getJSONObject("ap").getString("e"));
        // the next-page params moved to pending: a later page does not take their values
        assertEquals("n", tracker.getPendingParams().get("next"));
    }
}
