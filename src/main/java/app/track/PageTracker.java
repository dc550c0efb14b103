/*
 * Tracks page views and reports each finished page as a $$_page_end event. pageBegin records a
 * PageInfo keyed by page name and shifts the new name and spm id into short bounded queues that
 * hold previous and current values. pageEnd measures the visit, merges those navigation values
 * with the page's params and any pending cross-page params, and hands them to
 * analytics.EventRecorder. Params from setNextPageParams wait in nextPageParams, become
 * pendingParams at the next pageBegin, and are consumed by the following pageEnd. Each group of
 * state has its own lock; where pageLock is held together with another, it is taken first, and
 * pageEnd reports nothing until init has supplied a context.
 */
package app.track;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import logging.TrackLog;

public class PageTracker {

    private Context context;
    private boolean paramsUpdated = false;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static abstract class InstanceHolder {
        private static final PageTracker instance = new PageTracker();
    }

    private Object nextParamsLock = new Object();
    /**
     * Params taken over from nextPageParams at pageBegin, handed to the next pageEnd as
     * transParams and then cleared.
     */
    private Map pendingParams = null;
    /**
     * Params for the page that begins next; null while none are waiting.
     */
    private Map nextPageParams = null;

    private Object pageLock = new Object();
    /**
     * Pages begun and not yet ended, by name; a name present here is an active page.
     */
    private final Map<String, PageInfo> pageInfos = new HashMap<>();
    /**
     * Created by init; posts the delayed page-end events of short visits.
     */
    private Handler handler;
    /**
     * The page that onPageInvisible ended, until onPageVisible begins it again.
     */
    private String hiddenPage = null;

    /**
     * Field initializers run before this body even though they are declared below it, so the locks
     * and queues already exist here. Pre-filling with "" makes every index read in
     * collectPageParams valid from the start.
     */
    private PageTracker() {
        context = null;
        handler = null;

        for (int ii = 0; ii < 2; ++ii) {
            synchronized(refPageLock) {
                refPageNames.offer("");
            }
        }

        for (int ii = 0; ii < 2; ++ii) {
            synchronized(ekvUrlLock) {
                ekvUrls.offer("");
            }
        }

        for (int ii = 0; ii < 2; ++ii) {
            synchronized(pageUrlLock) {
                pageUrls.offer("");
            }
        }

        for (int ii = 0; ii < 3; ++ii) {
            synchronized (spmLock) {
                spmIds.offer("");
            }
        }
    }

    private Object refPageLock = new Object();
    /**
     * Slot 0 holds the previous page name, slot 1 the current one; each pageBegin offer moves the
     * old current name into slot 0.
     */
    private BoundedQueue<String> refPageNames = new BoundedQueue<String> (2);
    private Object pageUrlLock = new Object();
    /**
     * Same two-slot layout for page urls, filled by offerPageUrl: slot 0 is ref_url, slot 1 url.
     */
    private BoundedQueue<String> pageUrls = new BoundedQueue<String> (2);

    private Object ekvUrlLock = new Object();
    /**
     * Two-slot ref and current urls for manually triggered events, filled by offerEkvUrl.
     */
    private BoundedQueue<String> ekvUrls = new BoundedQueue<String>(2);

    private Object spmLock = new Object();
    /**
     * Three slots: spm-pre, spm-url, spm-cnt. pageBegin offers the new spm id into spm-cnt, moving
     * each older value one slot toward spm-pre and dropping the oldest.
     */
    private BoundedQueue<String> spmIds = new BoundedQueue<String>(3);

    public void offerEkvUrl(String ekvUrl) {
        TrackLog.debug("QtTrackRT", "--->>> call offerEkvUrl: " + ekvUrl);
        synchronized(ekvUrlLock) {
            ekvUrls.offer(ekvUrl);
        }
    }

    public void offerPageUrl(String url) {
        TrackLog.debug("QtTrackRT", "--->>> call offerPageUrl: " + url);
        synchronized(pageUrlLock) {
            pageUrls.offer(url);
        }
    }

    public void startPage(String pageName, String url, String spmId, Map params) {
        pageBegin(pageName, url, spmId, params);
    }

    public void setPageProperty(String pageName, Map params) {
        TrackLog.debug("QtTrackRT", "--->>> really setPageProperty for page: " + pageName);
        updatePageParams(pageName, params);
    }

    /**
     * Reads each queue under its own lock, so the three groups are separate snapshots, not one
     * consistent view. Example: after pageBegin("A") then pageBegin("B"), refPageNames is [A, B],
     * giving ref_page_name A and page_name B.
     */
    private Map collectPageParams() {
        Map params = new HashMap<String, String> ();
        String refName = null;
        String pageName = null;

        synchronized(refPageLock) {
            refName = refPageNames.get(0);
            pageName = refPageNames.get(1);
        }

        String refUrl = null;
        String url = null;
        synchronized(pageUrlLock) {
            refUrl = pageUrls.get(0);
            url = pageUrls.get(1);
        }

        String spmPre = null;
        String spmUrl = null;
        String cnt = null;
        synchronized(spmLock) {
            spmPre = spmIds.get(0);
            spmUrl = spmIds.get(1);
            cnt = spmIds.get(2);
        }

        params.put("ref_page_name", refName);
        params.put("page_name", pageName);
        params.put("ref_url", refUrl);
        params.put("url", url);
        params.put("spm-pre", spmPre);
        params.put("spm-url", spmUrl);
        params.put("spm-cnt", cnt);
        return params;
    }

    /**
     * Both values are "" until urls are offered, since the queue starts pre-filled.
     */
    public Map getEkvParams() {
        Map p = new HashMap<String, String> ();
        String refUrl = null;
        String url = null;
        synchronized(ekvUrlLock) {
            refUrl = ekvUrls.get(0);
            url = ekvUrls.get(1);
        }
        p.put("url", url);
        p.put("ref_url", refUrl);
        return p;
    }

    public Map getPageUrlParams() {
        Map p = new HashMap<String, String> ();
        String refUrl = null;
        String url = null;
        synchronized(pageUrlLock) {
            refUrl = pageUrls.get(0);
            url = pageUrls.get(1);
        }
        p.put("url", url);
        p.put("ref_url", refUrl);
        return p;
    }

    public Map getPageParams() {
        Map params = collectPageParams();
        synchronized(pageLock) {
            // blank the page name when that page is no longer active
            String pageName = getPageName();
            if (!TextUtils.isEmpty(pageName)) {
                if (!pageInfos.containsKey(pageName)) {
                    params.put("page_name", "");
                }
            }
        }
        return params;
    }

    /**
     * Hands the pending params to one caller and clears them; its caller already holds
     * nextParamsLock, and Java monitors are reentrant.
     */
    private Map takePendingParams() {
        Map temp = null;
        synchronized(nextParamsLock) {
            temp = this.pendingParams;
            this.pendingParams = null;
        }
        return temp;
    }

    /**
     * Points pendingParams at any waiting nextPageParams without clearing them, and returns a new
     * map, never null, so callers cannot change the stored one.
     */
    public Map getPendingParams() {
        Map params = new HashMap();
        synchronized(nextParamsLock) {
            if(nextPageParams != null){
                this.pendingParams = nextPageParams;
            }

            if (this.pendingParams != null) {
                params.putAll(this.pendingParams);
            }
        }
        return params;
    }


    /**
     * new Handler() binds to the calling thread's Looper, so init must run on a thread that has
     * one, usually the main thread; a second call keeps the first handler but replaces the
     * context.
     */
    public void init(Context context) {
        this.context = context;
        if (handler == null) {
            handler = new Handler();
        }
    }

    /**
     * Overwrites slot 0 in place; unlike pageBegin, nothing shifts.
     */
    void setSpmPre(String spmPre) {
        synchronized (spmLock) {
            spmIds.set(0, spmPre);
        }
    }

    public String getSpmPre() {
        synchronized (spmLock) {
            return spmIds.get(0);
        }
    }

    public static PageTracker getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Merges into the live map held by the PageInfo, so the values reach that page's eventual
     * pageEnd; ignored for a page not begun or for null or empty params. Keys must be Strings.
     */
    public void updatePageParams(String pageName, Map params) {
        PageInfo info = null;
        synchronized (pageLock) {
            Map pageParams;
            if (pageInfos.containsKey(pageName)) {
                if (params != null && params.size() > 0) {
                    info = pageInfos.get(pageName);
                    if (info != null) {
                        pageParams = info.getParams();

                        Iterator kit = params.keySet().iterator();
                        while (kit.hasNext()) {
                            String key = (String) kit.next();
                            pageParams.put(key, params.get(key));
                        }
                    }
                }
            }
        }
    }

    public void pageBegin(String pageName, String url, String spmId, Map params) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        TrackLog.debug("QtTrackRT", "pageBegin: " + pageName);

        synchronized(pageLock) {
            // Beginning a page that is already active restarts it, discarding its earlier start
            // time and params.
            if (pageInfos.containsKey(pageName)) {
                pageInfos.remove(pageName);
            }

            // Wall-clock time is reported as page_start; the monotonic elapsedRealtime is what the
            // duration is measured from.
            Long startTime = System.currentTimeMillis();
            Long startRealtime = Long.valueOf(SystemClock.elapsedRealtime());

            synchronized (nextParamsLock) {
                this.paramsUpdated = false;
                if (this.nextPageParams != null) {
                    // stored one slot ahead; the offer of spmId below shifts them into place
                    String spmPre = (String) this.nextPageParams.get("spm-pre");
                    // Example: spmIds [x, y, z] with spm-pre A and spm-url B waiting becomes [x,
                    // A, B] here, and offering spm id C below gives [A, B, C].
                    if (!TextUtils.isEmpty(spmPre)) {
                        this.setSpmUrl(spmPre);
                    }

                    String spmUrl = (String) this.nextPageParams.get("spm-url");
                    if (!TextUtils.isEmpty(spmUrl)) {
                        this.setSpmCnt(spmUrl);
                    }
                    // The waiting params move to pendingParams, where the next pageEnd takes them.
                    this.pendingParams = this.nextPageParams;
                    this.nextPageParams = null;
                }
            }

            synchronized(refPageLock) {
                if (TextUtils.isEmpty(pageName)) {
                    refPageNames.offer("");
                } else {
                    refPageNames.offer(pageName);
                }
            }

            synchronized(spmLock) {
                if (TextUtils.isEmpty(spmId)) {
                    // An empty spm id still fills a slot, so the shift happens on every pageBegin.
                    spmIds.offer("");
                } else {
                    spmIds.offer(spmId);
                }
            }

            TrackLog.info("QtTrackRT", "--->>> pv_ref_url: " + pageUrls.get(0)
                    + ";  pv_url: " + pageUrls.get(1) + ";");

            TrackLog.info("QtTrackRT", "--->>> ekv_ref_url: " + ekvUrls.get(0)
                    + ";  ekv_url: " + ekvUrls.get(1) + ";");

            // A separate map, so later changes to the caller's map do not reach the stored
            // PageInfo.
            Map pageParams = new HashMap();
            if (params != null && params.size() > 0) {
                Iterator it = params.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    synchronized (pageLock) {
                        pageParams.put(key, params.get(key));
                    }
                }
            }

            PageInfo pageInfo = new PageInfo(startTime, startRealtime, pageParams);
            pageInfos.put(pageName, pageInfo);
        }
    }

    public void pageEnd(Context ctx, String pageName) {
        TrackLog.debug("QtTrackRT", "pageEnd: " + pageName);
        if (!TextUtils.isEmpty(pageName)) {
            try {
                synchronized (pageLock) {
                    if (pageInfos.containsKey(pageName)) {
                        // Without a context from init, the page is still removed below but no
                        // event is sent.
                        if (context != null) {
                            PageInfo info = pageInfos.get(pageName);
                            long startTime = info.getStartTime();
                            long startRealtime = info.getStartRealtime();

                            long now = SystemClock.elapsedRealtime();
                            // Duration in milliseconds on the monotonic clock, so wall-clock
                            // changes during the visit do not distort it.
                            long elapsed = now - startRealtime;
                            String duration = Long.toString(elapsed);

                            Map navParams = collectPageParams();

                            Map params = info.copyParams();

                            TrackLog.debug("QtTrackRT", "pv args size: " + params.size());
                            // The page's own params travel as a copy flagged $$_ignore=1.
                            Map pvParams = withIgnoreFlag(params);

                            if (navParams != null) {
                                navParams.put("track_type", Integer.toString(0));
                                navParams.put("page_start", Long.valueOf(startTime));
                                navParams.put("duration", duration);
                                // Overrides the queue's current name, which may already be a later
                                // page that began before this one ended.
                                navParams.put("page_name", pageName);
                                synchronized(nextParamsLock) {
                                    // The pending params go with this event only; the next pageEnd
                                    // gets none unless another pageBegin promotes more.
                                    Map transParams = takePendingParams();
                                    firePageEnd(duration, navParams, pvParams, transParams);
                                }
                            }
                        }
                        // Removal happens even when no event was sent, so a repeated pageEnd for
                        // the same name does nothing.
                        pageInfos.remove(pageName);
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    private void firePageEnd(String duration, final Map pageParams, final Map params, final Map transParams) {
        long d = 0L;
        try {
            d = Long.parseLong(duration);
        } catch (NumberFormatException e) {
        }
        // Example: duration "150" parses to 150, below 200, so the event is posted 500 ms later on
        // the handler's thread; an unparseable duration stays 0 and takes the same delayed path.
        if (d >= 200L) {
            TrackLog.debug("QtTrackRT", "--->>> directly fireEvent $$_page_end ...");
            sendEvent(this.context, "$$_page_end", params, pageParams, transParams);
        } else if (handler != null) {
            // short visits are reported with a delay
            TrackLog.debug("QtTrackRT", "--->>> fireEvent delay...");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TrackLog.debug("QtTrackRT", "--->>> really fireEvent $$_page_end ...");
                    PageTracker.this.sendEvent(context, "$$_page_end", params, pageParams, transParams);
                }
            }, 500L);
        }
    }

    /**
     * Page events sent through these helpers carry -1L as their value, and any failure in the
     * recorder is swallowed.
     */
    private void sendEvent(Context ctx, String evName, Map params, Map pageInfo, Map transProps, Map ekvParams) {
        try {
            analytics.EventRecorder.getInstance().recordEvent(ctx, evName, params, -1L, pageInfo, transProps, ekvParams);
        } catch (Throwable e) {
        }

    }

    private void sendEvent(Context ctx, String evName, Map params, Map pageInfo, Map transProps) {
        try {
            analytics.EventRecorder.getInstance().recordEvent(ctx, evName, params, -1L, pageInfo, transProps, null);
        } catch (Throwable e) {
        }

    }

    public void onPageEnd(Context ctx, String pageName) {
        this.pageEnd(ctx, pageName);
    }

    /**
     * Adds the flag to a copy, leaving the passed map unchanged.
     */
    private Map withIgnoreFlag(Map params) {
        Map pvParams = new HashMap(params);
        pvParams.put("$$_ignore", "1");
        return pvParams;
    }

    public void reportEvent(Map params) {
        try {
            analytics.EventRecorder.getInstance().report(this.context, params);
        } catch (Throwable e) {
        }
    }

    public void sendPageViewEvent(String evName, Map pageInfo, Map params, Map ekvParams) {
        sendEvent(this.context, evName, params, pageInfo, null, ekvParams);
    }

    /**
     * Promotes any waiting next-page params to pendingParams before sending, the same hand-over
     * pageBegin does but without its spm shifts.
     */
    public void sendPageViewAndClearNext(String evName, Map pageInfo, Map params, Map transProps, Map ekvParams) {
        synchronized (nextParamsLock) {
            if (this.nextPageParams != null) {
                this.pendingParams = this.nextPageParams;
                this.nextPageParams = null;
                TrackLog.debug("QtTrackRT", "sendPv mNextPageParams 被设为null");
            }
        }
        sendEvent(this.context, evName, params, pageInfo, transProps, ekvParams);
    }

    void setSpmUrl(String spmUrl) {
        synchronized (spmLock) {
            spmIds.set(1, spmUrl);
        }
    }

    public String getSpmUrl() {
        synchronized (spmLock) {
            return spmIds.get(1);
        }
    }

    void setSpmCnt(String cnt) {
        synchronized (spmLock) {
            spmIds.set(2, cnt);
        }
    }

    public String getSpmCnt() {
        synchronized (spmLock) {
            return spmIds.get(2);
        }
    }

    /**
     * Null or empty params discard what is waiting; otherwise they merge into it, replacing values
     * of equal keys, so several calls before the next pageBegin accumulate.
     */
    public void setNextPageParams(Map params) {
        synchronized (nextParamsLock) {
            if (params == null || params.size() <= 0) {
                nextPageParams = null;
            } else {
                if (nextPageParams == null || this.nextPageParams.size() == 0) {
                    this.nextPageParams = new HashMap<>();
                }
                this.nextPageParams.putAll(params);
                TrackLog.debug("QtTrackRT", "mNextPageParams" + this.nextPageParams);
            }

            paramsUpdated = true;
        }
    }

    /**
     * Slot 1 of refPageNames; "" until a page has begun.
     */
    public String getPageName() {
        synchronized(refPageLock) {
            return refPageNames.get(1);
        }
    }
        
    /**
     * Page tracking is on once init has given the tracker a context.
     */
    public static boolean isEnabled() {
        return getInstance().context != null;
    }

    /**
     * The current page params (see getPageParams()), for EventReporter.
     */
    public static Map getPageParams(Context ctx) {
        return getInstance().getPageParams();
    }

    /**
     * The manual trigger urls (getEkvParams), or null while none has been offered.
     */
    public static Map getManualUrls(Context ctx) {
        Map p = getInstance().getEkvParams();
        // The ekv queue starts as ["", ""], so url stays empty and this returns null until
        // offerEkvUrl has run once; after offerEkvUrl("u") it is ["", "u"].
        if (TextUtils.isEmpty((String) p.get("url"))) {
            return null;
        }
        return p;
    }

    /**
     * Records an event through analytics.EventRecorder, in its argument order.
     */
    public void onEvent(Context ctx, String evName, Map params, long value, Map pageInfo,
            Map transp, Map ekvParams) {
        try {
            analytics.EventRecorder.getInstance().recordEvent(ctx, evName, params, value,
                    pageInfo, transp, ekvParams);
        } catch (Throwable e) {
        }
    }

    public void setPageEnd(String pageName) {
        pageEnd(this.context, pageName);
    }

    public void setManualTrigger(String ekvUrl) {
        offerEkvUrl(ekvUrl);
    }

    public void setPageProperties(Context ctx, String pageName, Map params) {
        setPageProperty(pageName, params);
    }

    public void setTransProperties(Context ctx, Map params) {
        setNextPageParams(params);
    }

    /**
     * The app went to the background: the named page (a String payload), else the current page,
     * ends.
     */
    public void onPageBackground(Object page) {
        String pageName = page instanceof String ? (String) page : getPageName();
        pageEnd(this.context, pageName);
    }

    /**
     * The current page was hidden: it ends and is remembered until onPageVisible.
     */
    public void onPageInvisible() {
        String pageName = getPageName();
        synchronized (pageLock) {
            // Only an active page is ended and remembered; pageEnd removes it, so a second call
            // before onPageVisible returns here.
            if (TextUtils.isEmpty(pageName) || !pageInfos.containsKey(pageName)) {
                return;
            }
            hiddenPage = pageName;
        }
        pageEnd(this.context, pageName);
    }

    /**
     * The hidden page shows again and begins anew.
     */
    public void onPageVisible() {
        String pageName;
        synchronized (pageLock) {
            pageName = hiddenPage;
            hiddenPage = null;
        }
        if (!TextUtils.isEmpty(pageName)) {
            // Restarts with no url, spm id or params: if no other page began meanwhile,
            // refPageNames [P0, P] becomes [P, P] and an empty string is shifted into spm-cnt.
            pageBegin(pageName, null, null, null);
        }
    }

    /**
     * Per-visit record: start times fixed at pageBegin and a params map that updatePageParams
     * edits in place.
     */
    private class PageInfo {
        private Long startTime;
        private Long startRealtime;
        private Map params;

        public PageInfo(Long startTime, Long startRealtime, Map params) {
            this.startTime = startTime;
            this.startRealtime = startRealtime;
            this.params = params;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public long getStartRealtime() {
            return this.startRealtime;
        }

        public Map getParams() {
            return this.params;
        }

        /**
         * Shallow copy: keys and values are shared, only the map is new. Keys are cast to String.
         */
        public Map copyParams() {
            Map params = new HashMap();
            if (this.params.size() > 0) {
                Iterator it = this.params.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    params.put(key, this.params.get(key));
                }
            }
            return params;
        }
    }
}
