/*
 * Collects analytics events, enriches and buffers them, and packs stored data into uploads whose
 * results decide what is deleted locally. Coded messages reach handleMessage, which filters events
 * and passes them to saveEvent. saveEvent adds page data, status, rank and a UUID, then buffers
 * the event in memoryEvents until flushMemoryData writes the buffer to SessionStore. Sends pass
 * trySendPolicy or isPolicyAllowing, buildSessionPacket or buildInstantPacket assemble header and
 * content, ConfigUtils.buildEnvelope wraps them, and the response handlers clear the stored data
 * the envelope carried. ReportPolicyManager recomputes the report strategy on each getStrategy
 * call, and the static context, the static rank and the buffer are shared across these paths.
 */
package analytics.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.cache.LocalCache;
import analytics.codeless.CodelessConfig;
import analytics.common.EnvelopeUtils;
import analytics.common.ProfileStore;
import analytics.common.SdkConfig;
import analytics.context.ContextProvider;
import analytics.core.ConfigUtils;
import analytics.core.DelayedTaskScheduler;
import analytics.core.EventListener;
import analytics.core.ReportTypeResolver;
import analytics.debug.DebugFlags;
import analytics.experiment.ExperimentFlags;
import analytics.group.AbTestInfo;
import analytics.group.GroupInfo;
import analytics.internal.AppInfo;
import analytics.internal.Encryptor;
import analytics.internal.Logger;
import analytics.internal.ReportPolicy;
import analytics.log.ConsoleLog;
import analytics.navigation.PageStack;
import analytics.profile.ProfileListener;
import analytics.storage.ContextUtils;
import analytics.storage.PrefsUtils;
import analytics.utils.DeviceUtils;
import analytics.utils.PageStartComparator;
import app.track.PageTracker;
import logging.TrackLog;

public class EventReporter {
    private static final String TAG = "QtTrackRT";
    //页面结束数据队列处理
    private final static int PAGE_END_QUEUE_CODE = 4118;
    /**
     * Message code whose String payload names a page that handleMessage passes to
     * PageTracker.setPageEnd; a payload of any other type is ignored.
     */
    private final static int PAGE_END_EVENT_CODE = 4121;
    //发起会话
    private static final int START_SESSION_CODE = 4103;
    //结束会话
    private static final int END_SESSION_CODE = 4104;
    //内存事件落库
    private static final int FLUSH_MEMORY_CODE = 4105;
    /**
     * Message code that, while the header_foreground_count experiment flag is on, records a
     * foreground tick when an activity is current and then reposts itself with a 5000 ms delay, so
     * it repeats until the flag turns off.
     */
    private static final int ACTIVITY_VISIBLE_CODE = 8213;
    /**
     * Message code that starts an instant session and sets instantSessionStarted, which makes
     * notifyNetworkAvailable later request a rebuild of the instant packet.
     */
    private static final int INSTANT_SESSION_START = 4352;
    //组装并发送即时数据
    private static final int INSTANT_DATA_SEND_CODE = 4353;
    /**
     * Message code that runs onInstantSessionStart: buffered events get session ids, are written
     * to the store, and a normal send is attempted as a start send.
     */
    private static final int INSTANT_SESSION_START_CONTINUE = 4354;
    //账号登入
    private static final int PROFILE_SIGNIN_CODE = 4101;
    //账号登出
    private static final int PROFILE_SIGNOFF_CODE = 4102;
    /**
     * Message code whose JSON payload carries uid and provider for the two reflected
     * setPuidAndProvider methods.
     */
    private static final int PROFILE_CHANGE_NOTIFY = 4356;
    /**
     * Message code that only calls CodelessTrigger.trigger with the application context.
     */
    private static final int SYNC_AUTO_TRIGGER = 4100;
    /**
     * Message code for events that are saved without the silent-mode, sampling and codeless checks
     * that the custom event code applies, and without a subp key.
     */
    private static final int CUSTOM_TIME_CODE = 4098;
    //非页面事件处理
    private static final int CUSTOM_EVENT_CODE = 4097;
    /**
     * Message code for events carrying an "__ii" key; handleInstantIdEvent stores them as instant
     * events under that id.
     */
    private static final int INSTANT_EVENT_ID_CODE = 4106;
    /**
     * Message code whose JSON payload names a page and its page_property object for
     * PageTracker.setPageProperties.
     */
    private static final int PAGE_PROPERTY_SET_CODE = 4129;
    /**
     * Message code whose payload's transp object becomes the property map passed to
     * PageTracker.setTransProperties.
     */
    private static final int TRANS_PROPERTIES_CODE = 4130;
    /**
     * Message code whose String payload goes to PageTracker.setManualTrigger.
     */
    private static final int MANUAL_TRIGGER_CODE = 4128;
    /**
     * Message code that only calls SessionStarter.start with the application context.
     */
    private static final int IS_AUTO_PAGE_TRACK_ENABLE = 4099;
    /**
     * These three codes forward page lifecycle changes to PageTracker; only the background code
     * passes its payload on.
     */
    private static final int PAGE_BACKGROUND_SET = 8195;
    private static final int PAGE_VISIBLE_SET = 8196;
    private static final int PAGE_INVISIBLE_SET = 8197;
    /**
     * Message code that sends normal data at once in the main process, except when the current
     * strategy is quasi-realtime.
     */
    private static final int BUILD_ENVELOPE_IMMEDIATELY = 8210;
    /**
     * Message code that posts both the resend code below and the instant session continue code, so
     * one delayed trigger leads to an instant send and a normal send.
     */
    private static final int DELAY_BUILD_ENVELOPE = 8208;
    /**
     * Message code that sends instant data only when ConfigUtils.isInstantSendAllowed agrees,
     * unlike the instant data send code.
     */
    private static final int DELAY_BUILD_ENVELOPE_RESEND = 8209;
    /**
     * Application context, set by the first getInstance call that passes a non-null context and
     * never replaced afterwards; the constructor and ReportPolicyManager read it directly.
     */
    private static Context appContext;
    /**
     * Guards additions to profileListeners, their iteration during sign-in and sign-off, and the
     * child process notification that follows.
     */
    private static Object profileLock = new Object();
    /**
     * Sequence number stamped on each event saved in the main process, persisted under the "rank"
     * preference. Example: at rank 100000 an event is stamped 100000, rank becomes 100001, exceeds
     * the limit and is reset and stored as 0, so the next event carries 0.
     */
    private static long rank = 0;
    /**
     * umeng-crash lib方法反射。
     */
    private static Class crashLibClass;
    /**
     * Stays null when the class or its method cannot be found; setCrashPuid then does nothing.
     */
    private static Method crashSetPuidMethod;
    /**
     * umeng-efs lib方法反射。
     */
    private static Class efsLibClass;
    /**
     * Stays null when the lookup fails; setEfsPuid then does nothing.
     */
    private static Method efsSetPuidMethod;
    static {
        loadReflectionTargets();
    }
    /**
     * Buffer of enriched events not yet written to SessionStore. After each write it is replaced
     * by a new array rather than emptied, so the array instance handed to the store is not
     * appended to afterwards.
     */
    private volatile JSONArray memoryEvents;
    /**
     * Built in the constructor; trySendPolicy and isPolicyAllowing build it again if construction
     * failed and left it null.
     */
    private ReportPolicyManager reportPolicy = null;
    /**
     * Preferences cached on first use by getPreVersion and getPreDate.
     */
    private SharedPreferences prefs = null;
    /**
     * 上一个有效版本。
     */
    private String preVersion = null;
    /**
     * 上一个有效发布日期。
     */
    private String preDate = null;
    /**
     * Buffer size at which saveEvent writes the buffered events to the store before adding the
     * next one. With 1, a first event waits in the buffer and the second event pushes it to the
     * store and takes its place, so after each saveEvent the buffer normally holds only the newest
     * event.
     */
    private int eventBatchLimit = 1;
    private final long sessionTimeoutMs = 8 * 60 * 60 * 1000;
    /**
     * Set when an instant session starts and read by notifyNetworkAvailable under stateLock;
     * nothing in this class sets it back to false.
     */
    private boolean instantSessionStarted = false;
    /**
     * Set on a START_SESSION_CODE message and read by notifyNetworkAvailable under stateLock; like
     * the flag above it is only ever set to true here.
     */
    private boolean startSessionFlag = false;
    /**
     * Lock for the two session flags only; it does not guard memoryEvents or rank.
     */
    private Object stateLock = new Object();
    /**
     * 账号变更监听器。
     */
    private volatile List<ProfileListener> profileListeners = new ArrayList<>();

    /**
     * Runs once, from InstanceHolder, during the first getInstance call and after that call has
     * stored the context. Only the main process loads the persisted rank; other processes keep 0.
     * Any exception is swallowed, which can leave reportPolicy null until a send path builds it.
     */
    private EventReporter() {
        memoryEvents = new JSONArray();
        try {
            if (DeviceUtils.isMainProcess(appContext)) {
                rank = PrefsUtils.getPreferences(appContext).getLong("rank", 0);
            }
            reportPolicy = new ReportPolicyManager();
        } catch (Throwable e) {
        }
    }

    /**
     * The first non-null context wins and only its application context is kept. Reading the holder
     * field triggers construction on first use, so the context assigned just before is already
     * visible to the constructor.
     */
    public static EventReporter getInstance(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }

        return InstanceHolder.INSTANCE;
    }

    /**
     * Looks up two optional classes and their two-String setPuidAndProvider methods by name. A
     * missing class or method throws, is swallowed, and leaves the matching fields null; a class
     * can be found while its method stays null.
     */
    private static void loadReflectionTargets() {
        try {
            crashLibClass = Class.forName("com.umeng.umcrash.UMCrashUtils");
            Method method = crashLibClass.getDeclaredMethod("setPuidAndProvider", String.class,
                    String.class);
            if (method != null) {
                crashSetPuidMethod = method;
            }
        } catch (Throwable e) {
        }

        try {
            efsLibClass = Class.forName("com.umeng.umefs.UMEfsUtils");
            Method method = efsLibClass.getDeclaredMethod("setPuidAndProvider", String.class,
                    String.class);
            if (method != null) {
                efsSetPuidMethod = method;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Base64-decodes the currentDeviceEnable config value. Only a decoded "False", in any case,
     * turns silent mode on; "True", an empty value or anything else leaves it off.
     */
    private boolean isSilentMode(Context context) {
        boolean isSilent = false;
        String encoded = ConfigUtils.getConfigValue(context, "currentDeviceEnable", "");
        if (!TextUtils.isEmpty(encoded)) {
            byte[] bEnable = encoded.getBytes();
            byte[] bValue = Base64.decode(bEnable, Base64.DEFAULT);
            String value = new String(bValue);
            if ("True".equalsIgnoreCase(value)) {
                isSilent = false;
            } else if ("False".equalsIgnoreCase(value)) {
                isSilent = true;
            }
        }

        return isSilent;
    }

    /**
     * Global codeless switch from the Base64-decoded codelessStatus value: empty means on, "2"
     * means off, "1" and "0" mean on, and any other decoded value means off.
     */
    private boolean isCodelessEnabled(Context context) {
        boolean enabled = true;
        String encoded = ConfigUtils.getConfigValue(context, "codelessStatus", "");
        if (!TextUtils.isEmpty(encoded)) {
            byte[] bEnable = encoded.getBytes();
            byte[] bValue = Base64.decode(bEnable, Base64.DEFAULT);
            String value = new String(bValue);
            if ("2".equalsIgnoreCase(value)) {
                enabled = false; // 全局失效配置。
            } else if ("1".equalsIgnoreCase(value)) {
                enabled = true; // 全局启用配置。
            } else if ("0".equalsIgnoreCase(value)) {
                enabled = true; // 全局启用配置。
            } else {
                // 未知取值按关闭处理。
                enabled = false;
            }
        }

        return enabled;
    }

    /**
     * Activity page switch from codelessCollectorPageStatus. Empty or "0" falls back to
     * SdkConfig.activityAutoTrack, "2" turns it off, "1" on, and an unknown value means on, unlike
     * the fragment switch below where it means off.
     */
    private boolean isActivityCodelessEnabled(Context context) {
        boolean enabled = true;
        String encoded = ConfigUtils.getConfigValue(context, "codelessCollectorPageStatus", "");
        if (TextUtils.isEmpty(encoded)) {
            // 缺省情况下的值。
            enabled = SdkConfig.activityAutoTrack;
        } else {
            byte[] bEnable = encoded.getBytes();
            byte[] bValue = Base64.decode(bEnable, Base64.DEFAULT);
            String value = new String(bValue);
            if ("2".equalsIgnoreCase(value)) {
                enabled = false; // 全局失效配置。
                TrackLog.debug(TAG, "--->>> 云控全埋点开关codelessCollectorPageEnable 关闭");
            } else if ("1".equalsIgnoreCase(value)) {
                enabled = true; // 全局启用配置。
            } else if ("0".equalsIgnoreCase(value)) {
                enabled = SdkConfig.activityAutoTrack; // 使用缺省值。
            } else {
                // 未知取值按开启处理。
                enabled = true;
            }
        }

        return enabled;
    }

    /**
     * Fragment page switch from codelessCollectorFGPageStatus. Empty or "0" uses
     * CodelessConfig.isFragmentTrackEnabled, "2" is off, "1" is on, and an unknown decoded value
     * is off.
     */
    private boolean isFragmentCodelessEnabled(Context context) {
        boolean enabled = true;
        String encoded = ConfigUtils.getConfigValue(context, "codelessCollectorFGPageStatus", "");
        if (TextUtils.isEmpty(encoded)) {
            // 缺省情况下的值。
            enabled = CodelessConfig.getInstance().isFragmentTrackEnabled();
        } else {
            byte[] bEnable = encoded.getBytes();
            byte[] bValue = Base64.decode(bEnable, Base64.DEFAULT);
            String value = new String(bValue);
            if ("2".equalsIgnoreCase(value)) {
                enabled = false; // 全局失效配置。
                TrackLog.debug(TAG, "--->>> 云控全埋点开关codelessCollectorFGPageEnable 关闭");
            } else if ("1".equalsIgnoreCase(value)) {
                enabled = true; // 全局启用配置。
            } else if ("0".equalsIgnoreCase(value)) {
                enabled = CodelessConfig.getInstance().isFragmentTrackEnabled(); // 使用缺省值。
            } else {
                // 未知取值按关闭处理。
                enabled = false;
            }
        }

        return enabled;
    }

    /**
     * Click events need the global codeless switch first; when it is off the method returns false
     * before reading anything else. The local auto-track switch read next only feeds the log
     * lines.
     */
    private boolean isCodelessClickEnabled(Context context) {
        boolean enabled = false;
        boolean serverCfg = this.isCodelessEnabled(context);
        if (!serverCfg) {
            TrackLog.debug(TAG, "--->>> 云控全埋点开关codelessEnable 关闭。");
            return false;
        }

        boolean localSwitch = CodelessConfig.getInstance().isAutoTrackEnabled();
        if (localSwitch) {
            TrackLog.debug(TAG, "--->>> 本地全埋点开关 开启");
        } else {
            TrackLog.debug(TAG, "--->>> 本地全埋点开关 关闭");
        }

        TrackLog.debug(TAG, "--->>> 本地全埋点是否开启");
        // Empty codelessClickEventStatus uses the local switch; "2" is off, "1" on, "0" the local
        // switch, and any other decoded value leaves the initial false.
        String encoded = ConfigUtils.getConfigValue(context, "codelessClickEventStatus", "");
        if (TextUtils.isEmpty(encoded)) {
            // 缺省值
            enabled = CodelessConfig.getInstance().isAutoTrackEnabled();
        } else {
            byte[] bEnable = encoded.getBytes();
            byte[] bValue = Base64.decode(bEnable, Base64.DEFAULT);
            String value = new String(bValue);
            if ("2".equalsIgnoreCase(value)) {
                enabled = false; // 全局失效配置。
            } else if ("1".equalsIgnoreCase(value)) {
                enabled = true; // 全局启用配置。
            } else if ("0".equalsIgnoreCase(value)) {
                enabled = CodelessConfig.getInstance().isAutoTrackEnabled(); // 使用缺省值。
            }
        }

        return enabled;
    }

    /**
     * Enriches the event in place and buffers it. Page fields come from PageTracker when it is
     * enabled, otherwise from PageStack; then status, rank and a random UUID are added, the buffer
     * is written to the store if it is full, and the event is appended and announced as received.
     * Any failure, such as a payload that is not a JSONObject, is logged and the event is not
     * buffered.
     */
    private void saveEvent(Object object) {
        JSONObject event = null;
        try {
            event = (JSONObject) object;
            String eventId = event.optString("id");
            String eventTypeId = event.optString("event_type_id");
            boolean isPageEnd = "$$_page_end".equals(eventId);
            if (PageTracker.isEnabled()) {
                // 会话组装数据时需要再embed一个Page对象。
                String trackType = event.optString("track_type");
                // Page end events keep their own fields and only gain missing page params, and
                // automatic ones with track_type "0" gain none.
                if (isPageEnd) {
                    TrackLog.debug(TAG, "$$_page_end:" + event.toString());
                    if (!"0".equalsIgnoreCase(trackType)) { // 自动页面不补充页面参数。
                        Map page = PageTracker.getPageParams(appContext);
                        this.putMissing(page, event);
                    }
                } else {
                    String vtPageName = "";
                    // Events with vt_area remember their page_name before putAll can overwrite it,
                    // so it can be put back afterwards.
                    if (event.has("vt_area")) {
                        vtPageName = event.optString("page_name");
                        TrackLog.debug(TAG, "--->>>### save page_name : " + vtPageName);
                    }

                    // H5 events skip page params and manual urls entirely.
                    if (!event.has("is_h5")) {
                        Map page = PageTracker.getPageParams(appContext);
                        // Event types 2101 and 2201 keep their own values and only gain missing
                        // page params; every other type has its values overwritten by the current
                        // page params.
                        if ("2101".equalsIgnoreCase(eventTypeId)
                                || "2201".equalsIgnoreCase(eventTypeId)) {
                            this.putMissing(page, event);
                        } else {
                            // 填充事件的页面参数。
                            this.putAll(page, event);

                            // 手动设置的页面路径覆盖事件的url、ref_url
                            if (!eventId.startsWith("$$_")) {
                                Map pageMap = PageTracker.getManualUrls(appContext);
                                if (pageMap != null) {
                                    if (pageMap.containsKey("url")) {
                                        // url
                                        String ekvUrl = (String) pageMap.get("url");
                                        TrackLog.debug(TAG, "--->>> manual trigger ekvUrl = " + ekvUrl);
                                        event.put("url", ekvUrl);
                                    }

                                    if (pageMap.containsKey("ref_url")) {
                                        // refUrl
                                        String ekvRefUrl = (String) pageMap
                                                .get("ref_url");
                                        TrackLog.debug(TAG, "--->>> manual trigger ekvRefUrl = " + ekvRefUrl);
                                        event.put("ref_url", ekvRefUrl);
                                    }
                                }
                            }
                        }
                    }

                    //增加还原page_name字段到业务层修改的page_name
                    if (event.has("vt_area") && event.has("page_name")) {
                        TrackLog.debug(TAG, "--->>>### change page_name: " + vtPageName);
                        event.put("page_name", vtPageName);
                    }
                }

                // Guarantees a url key: the current PageStack url, or an empty string when there
                // is none.
                if (!event.has("url")) {
                    String tmpUrl = PageStack.getInstance().getCurrentUrl();
                    if (!TextUtils.isEmpty(tmpUrl)) {
                        event.put("url", tmpUrl);
                    } else {
                        event.put("url", "");
                    }
                }
            } else {
                // Without PageTracker, page end events keep their page_name, while other events
                // except types 2101 and 2201 take the current PageStack page name, or empty; the
                // url below is always overwritten, unlike the branch above, which only fills a
                // missing one.
                if (isPageEnd) {
                    if ("0".equalsIgnoreCase(event.optString("track_type"))) {
                        TrackLog.debug(TAG, "$$_page_end: " + event.toString());
                    }
                } else {
                    if (!"2101".equalsIgnoreCase(eventTypeId)
                            && !"2201".equalsIgnoreCase(eventTypeId)) {
                        String tmpPageName = PageStack.getInstance().getCurrentPageName();
                        if (!TextUtils.isEmpty(tmpPageName)) {
                            event.put("page_name", tmpPageName);
                        } else {
                            event.put("page_name", "");
                        }
                    }
                }

                // 填充 当前URL 字段。
                String tmpUrl = PageStack.getInstance().getCurrentUrl();
                if (!TextUtils.isEmpty(tmpUrl)) {
                    event.put("url", tmpUrl);
                } else {
                    event.put("url", "");
                }
            }

            // Page end events get status 1 unless they are H5; other non-H5 events get 1 when an
            // activity is current and 3 otherwise. H5 events keep whatever status they arrived
            // with.
            if (isPageEnd) {
                if (!event.has("is_h5")) {
                    event.put("status", 1);
                }
            } else {
                if (!event.has("is_h5")) {
                    boolean hasActivity = AppInfo.getCurrentActivity(appContext) != null;
                    if (hasActivity) {
                        event.put("status", 1);
                    } else {
                        event.put("status", 3);
                    }
                }

                // 预设页面名覆盖page_name。
                if (event.has("$$_preset_pn")) {
                    // The preset name replaces page_name and is removed only when non-empty; an
                    // empty $$_preset_pn key stays in the event.
                    String tmpNextName = event.optString("$$_preset_pn");
                    if (!TextUtils.isEmpty(tmpNextName)) {
                        event.put("page_name", tmpNextName);
                        event.remove("$$_preset_pn");
                    }
                }
            }

            // The event gets the rank before the increment, so the first event after a reset
            // carries 0.
            TrackLog.debug(TAG, "--->>>*** rankValue in ekv= " + rank);
            event.put("rank", rank);
            event.put("uuid", UUID.randomUUID().toString());

            // Only the main process advances and persists rank; events handled in other processes
            // get rank 0 in handleMessage instead.
            if (DeviceUtils.isMainProcess(appContext)) {
                rank++;
                /*
                 * rank值超过100000时，重置rank值
                 */
                if (rank > 100000) {
                    TrackLog.debug(TAG, "rank值超限，重置rank值。");
                    resetRank();
                } else {
                    SharedPreferences sp = PrefsUtils.getPreferences(appContext);
                    sp.edit().putLong("rank", rank).commit();
                }
            }

            // The buffer is written before the new event is added, so the new event is always left
            // in memory.
            if (memoryEvents.length() >= eventBatchLimit) {
                TrackLog.debug(TAG, "--->>>*** 超过10个事件，事件落库。");
                SessionStore.getInstance(appContext).saveEvents(memoryEvents);
                EventDispatcher.dispatch(DeviceUtils.getProcessName(appContext),
                        "applog_event_save_db", memoryEvents);
                // 重建memoryEvents
                memoryEvents = new JSONArray();
            }

            memoryEvents.put(event);

            // Announced after buffering, with the fully enriched object.
            EventDispatcher.dispatch(DeviceUtils.getProcessName(appContext), "applog_event_receive",
                    event);

        } catch (Throwable e) {
            Logger.printError(e);
        }

    }

    /**
     * 在普通header基础上增加"st"字段，用于即时数据包。
     */
    private JSONObject buildHeaderWithState() {
        // Shares every side effect of buildHeader, including clearing the ana_is_f flag and the
        // one-time migration of legacy version keys.
        JSONObject headerFields = buildHeader();

        if (headerFields != null) {
            try {
                // If adding st fails, the header is returned without it.
                headerFields.put("st", "1");
            } catch (Throwable e) {
            }
        }

        return headerFields;
    }

    /**
     * Builds the packet header from SDK settings, config values and preferences. It also writes
     * preferences: it clears the first-send flag and, once, migrates the legacy vers_* keys. Any
     * exception is printed and the fields added so far are returned.
     */
    private JSONObject buildHeader() {
        JSONObject headerFields = new JSONObject();
        try {
            if (SdkConfig.wrapperType != null && SdkConfig.wrapperVersion != null) {
                headerFields.put("wrapper_version", SdkConfig.wrapperVersion);
                headerFields.put("wrapper_type", SdkConfig.wrapperType);
            }

            // Vertical type 1 uses a custom game SDK version when one is set; all other types, and
            // type 1 without one, send the fixed version string.
            int verticalType = SdkConfig.getVerticalType(appContext);
            headerFields.put("vertical_type", verticalType);
            if (verticalType == 1) {
                // 游戏行业版本上传自定义的版本号。
                String sdkVersion = SdkConfig.getGameSdkVersion(appContext);
                if (!TextUtils.isEmpty(sdkVersion)) {
                    headerFields.put("sdk_version", sdkVersion);
                } else {
                    headerFields.put("sdk_version", "1.8.9.PX");
                }
            } else {
                headerFields.put("sdk_version", "1.8.9.PX");
            }

            // The secret is encrypted first, and the key is omitted when the encrypted result is
            // empty.
            String secret = SdkConfig.getSecret(appContext);
            secret = Encryptor.encrypt(secret);
            if (!TextUtils.isEmpty(secret)) {
                headerFields.put("secret", secret);
            }

            // Read before the legacy block below, which uses it to decide whether stored legacy
            // values override the header's previous version and date.
            String configPreVersion = ConfigUtils.getConfigValue(appContext, "pr_ve", null);

            SharedPreferences prefs = PrefsUtils.getPreferences(appContext);
            String eKvBlVer = ConfigUtils.getConfigValue(appContext, "ekv_bl_ver", "");
            // Blacklist and whitelist version keys are sent only when configured, and as an empty
            // string when the matching ignore flag is set.
            if (!TextUtils.isEmpty(eKvBlVer)) {
                if (SdkConfig.ignoreBlacklistVersion) {
                    headerFields.put("$ekv_bl_ver", "");
                } else {
                    headerFields.put("$ekv_bl_ver", eKvBlVer);
                }
            }

            String eKvWlVer = ConfigUtils.getConfigValue(appContext, "ekv_wl_ver", "");
            if (!TextUtils.isEmpty(eKvWlVer)) {
                if (SdkConfig.ignoreWhitelistVersion) {
                    headerFields.put("$ekv_wl_ver", "");
                } else {
                    headerFields.put("$ekv_wl_ver", eKvWlVer);
                }
            }

            headerFields.put("pro_ver", "1.0.0");

            // hasAnalyticsFlag is true for any stored ana_is_f other than 0, including the -1
            // default when the key is absent. The first header then carries atm "1" and writes 0,
            // so later headers omit it.
            if (hasAnalyticsFlag()) {
                headerFields.put("atm", "1");
                if (prefs != null) {
                    prefs.edit().putLong("ana_is_f", 0).commit();
                }
            }

            // 上一个版本及日期。
            headerFields.put("$pr_ve", this.getPreVersion());
            headerFields.put("$ud_da", this.getPreDate());

            // When vers_name is stored, the legacy previous version and date replace the defaults
            // only if pr_ve is not configured. In both cases the current values are then written
            // as pre_version, cur_version and pre_date and the vers_* keys removed, so the block
            // runs once.
            if (prefs != null) {
                String verName = prefs.getString("vers_name", "");
                if (!TextUtils.isEmpty(verName)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String nowDate = sdf.format(new Date(System.currentTimeMillis()));
                    if (TextUtils.isEmpty(configPreVersion)) {
                        headerFields.put("$pr_ve",
                                prefs.getString("vers_pre_version", "0"));
                        headerFields.put("$ud_da", prefs.getString("vers_date", nowDate));
                    }

                    String curVersion = AppInfo.getVersionName(appContext);

                    prefs.edit().putString("pre_version", verName)
                            .putString("cur_version", curVersion).putString("pre_date", nowDate)
                            .remove("vers_name").remove("vers_code").remove("vers_date")
                            .remove("vers_pre_version").commit();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return headerFields;
    }

    /**
     * Copies a queued page object into a property map for a page end event; absent fields become
     * empty strings or 0 through the opt getters, and cusp is added only when it is an object. It
     * always returns an event named "$$_page_end".
     */
    private PageEvent buildPageEnd(JSONObject object) {
        String name = object.optString("page_name");
        String title = object.optString("page_title");
        String elementType = object.optString("element_type");
        String url = object.optString("url");
        String refUrl = object.optString("ref_url");
        String refPageName = object.optString("ref_page_name");
        long duration = object.optLong("duration");
        long start = object.optLong("page_start");

        String trackType = object.optString("track_type");

        JSONObject sdkApKeys = object.optJSONObject("cusp");

        HashMap properties = new HashMap();
        properties.put("page_name", name);
        properties.put("ref_page_name", refPageName);
        properties.put("page_title", title);
        properties.put("element_type", elementType);
        properties.put("url", url);
        properties.put("ref_url", refUrl);
        properties.put("duration", duration);
        properties.put("page_start", start);
        properties.put("track_type", trackType);
        if (sdkApKeys != null) {
            properties.put("cusp", sdkApKeys);
        }

        // The branch on track_type affects only the log line.
        if ("0".equalsIgnoreCase(trackType)) {
            TrackLog.info(TAG, "--->>> 触发 自动页面: name: " + name);
        } else if ("2".equalsIgnoreCase(trackType)) {
            TrackLog.info(TAG, "--->>> 触发 手动页面: name: " + name);
        } else {
            TrackLog.info(TAG, "--->>> 触发 **页面: name: " + name);
        }

        return new PageEvent("$$_page_end", properties);
    }

    /**
     * 读取上一个版本：优先取配置值，否则根据preferences中记录的版本变化计算。
     */
    private String getPreVersion() {
        // Configured pr_ve wins. Otherwise a cached non-empty value is returned, and failing that,
        // preferences decide. Without a stored pre_version it stores "0" plus the current app
        // version and returns "0". If the stored cur_version differs from the app version, the
        // versions shift: pre 1.0, cur 1.1 with the app now at 1.2 stores pre 1.1, cur 1.2 and
        // returns 1.1. Otherwise the stored pre_version is returned. Any exception returns the
        // configured value read first.
        String version = "0";
        String configVersion = null;
        try {
            configVersion = ConfigUtils.getConfigValue(appContext, "pr_ve", null);
            if (TextUtils.isEmpty(configVersion)) {
                if (!TextUtils.isEmpty(preVersion)) {
                    return preVersion;
                }

                if (prefs == null) {
                    prefs = PrefsUtils.getPreferences(appContext);
                }

                String storedPreVersion = prefs.getString("pre_version", "");
                String curVersion = AppInfo.getVersionName(appContext);
                if (TextUtils.isEmpty(storedPreVersion)) {
                    prefs.edit().putString("pre_version", "0").putString("cur_version", curVersion)
                            .commit();
                } else {
                    version = prefs.getString("cur_version", "");
                    if (!curVersion.equals(version)) {
                        prefs.edit().putString("pre_version", version)
                                .putString("cur_version", curVersion).commit();
                    } else {
                        version = storedPreVersion;
                    }
                }
            } else {
                version = configVersion;
            }
        } catch (Throwable e) {
            version = configVersion;
        }
        // The result is cached; while pr_ve is not configured, later calls return it without
        // reading preferences.
        preVersion = version;
        return version;
    }

    private String getPreDate() {
        // Configured ud_da wins. Otherwise a cached value is returned; failing that, today's date
        // as yyyy-MM-dd in the default locale is stored in pre_date when the stored date is absent
        // or different. In both of those cases the returned value equals today's date, and it is
        // cached for later calls.
        String date = null;
        try {
            date = ConfigUtils.getConfigValue(appContext, "ud_da", null);
            if (TextUtils.isEmpty(date)) {
                if (!TextUtils.isEmpty(preDate)) {
                    return preDate;
                }

                if (prefs == null) {
                    prefs = PrefsUtils.getPreferences(appContext);
                }

                String storedDate = prefs.getString("pre_date", "");
                if (TextUtils.isEmpty(storedDate)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    date = sdf.format(new Date(System.currentTimeMillis()));
                    prefs.edit().putString("pre_date", date).commit();
                } else {
                    // 检查跟当前日期是否相同。
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    date = sdf.format(new Date(System.currentTimeMillis()));
                    if (!storedDate.equals(date)) {
                        prefs.edit().putString("pre_date", date).commit();
                    } else {
                        date = storedDate;
                    }
                }
            }
        } catch (Throwable e) {
            // do nothing.
        }

        preDate = date;
        return preDate;
    }

    /**
     * Drops buffered events without writing them to the store.
     */
    public void clearMemoryEvents() {
        memoryEvents = new JSONArray();
    }

    /**
     * Order: record the first activation time while the first-send flag is still set, fill the
     * previous version and date caches that the header reads, then attempt a normal send as a
     * start send.
     */
    public void onStart(Object object) {
        recordFirstActivateTime();
        // action: touch prevalues
        getPreVersion();
        getPreDate();
        sendNormalData(true);
    }

    /*
     * 主动重置rank值为0，随即写入preferences。
     */
    public void resetRank() {
        rank = 0;
        SharedPreferences sp = PrefsUtils.getPreferences(appContext);
        sp.edit().putLong("rank", rank).commit();
    }

    /**
     * Routes a coded message to its handler. Nothing runs while statistics are disabled, and
     * unknown codes fall through doing nothing. Most handlers swallow their exceptions.
     */
    public void handleMessage(Object object, int code) {
        // 关闭使用统计后，统计功能均不再发送或响应。
        if (!SdkConfig.statisticsEnabled) {
            ConsoleLog.print(1, "您已关闭使用统计功能");
            TrackLog.warn(TAG, "--->>> 已关闭使用统计功能");
            return;
        }

        JSONObject tmpObj = null;
        switch (code) {
            // In silent mode, every event with a non-empty id other than $$_app_start and
            // $$_app_end is dropped before any other processing.
            case CUSTOM_EVENT_CODE:
                try {
                    if (object != null) {
                        JSONObject jObj = (JSONObject) object;
                        String eid = jObj.optString("id");
                        if (isSilentMode(appContext) && !TextUtils.isEmpty(eid)
                                && !"$$_app_start".equalsIgnoreCase(eid)
                                && !"$$_app_end".equalsIgnoreCase(eid)) {
                            TrackLog.debug(TAG, "--->>> 当前处于静默模式，忽略事件: " + eid);
                            return;
                        }
                    }

                    // In a child process the event is stamped with rank 0, a UUID, subp 1 and a
                    // status (H5 events get neither subp nor status), filled with page params when
                    // PageTracker is enabled, and saved to LocalCache instead of the buffer. Types
                    // 2101 and 2201 are dropped when PageTracker is enabled, and no send is
                    // started from a child process.
                    if (!DeviceUtils.isMainProcess(appContext)) {
                        if (object != null) {
                            // 子进程事件，存入本地缓存。
                            tmpObj = (JSONObject) object;
                            String eventTypeId = tmpObj.optString("event_type_id");
                            TrackLog.debug(TAG, "子进程事件 eventTypeId = " + eventTypeId);
                            // 子进程事件的rank值为0
                            tmpObj.put("rank", 0L);
                            tmpObj.put("uuid", UUID.randomUUID().toString());

                            if (tmpObj.has("is_h5")) {
                                TrackLog.debug(TAG, "--->>> 子进程H5事件，不生成subp、status字段。");
                            } else {
                                tmpObj.put("subp", 1);
                                boolean hasActivity = AppInfo.getCurrentActivity(appContext) != null;
                                if (hasActivity) {
                                    tmpObj.put("status", 1);
                                } else {
                                    tmpObj.put("status", 3);
                                }
                            }

                            if (PageTracker.isEnabled()) {
                                Map page = PageTracker.getPageParams(appContext);
                                if ("2101".equalsIgnoreCase(eventTypeId)
                                        || "2201".equalsIgnoreCase(eventTypeId)) {
                                    return;
                                } else {
                                    // 填充事件的页面参数。
                                    this.putAll(page, tmpObj);
                                }
                            }
                        }

                        LocalCache.getInstance(appContext).save(
                                ReportTypeResolver.getReportType(appContext),
                                new JSONArray().put(tmpObj));
                        break;
                    }

                    // Main-process filtering runs in this order: sampling, then page end rules,
                    // then the codeless switches for native events.
                    if (object != null) {
                        JSONObject jObj = (JSONObject) object;
                        String eid = jObj.optString("id");
                        String pageName = jObj.optString("page_name");
                        // 采样率
                        if (CodelessConfig.isSamplingEnabled()) {
                            if (!CodelessConfig.isSampled(eid, pageName)) {
                                TrackLog.debug(TAG, "--->>> 采样率判断命中，判定不上报事件: " + eid);
                                return;
                            }
                        }

                        // 页面结束事件检查
                        if ("$$_page_end".equals(eid)) {
                            String trackType = jObj.optString("track_type");
                            if ("0".equalsIgnoreCase(trackType)) {
                                saveEvent(object);
                            } else {
                                //先统一走全埋点开关控制
                                if (!isCodelessEnabled(appContext)) {
                                    return;
                                }
                                boolean shouldReport = shouldReportPage(appContext, jObj);
                                if (shouldReport) {
                                    saveEvent(object);
                                } else {
                                    TrackLog.debug(TAG, "--->>> 自动页面路径数据不允许上报");
                                }
                            }
                        } else {
                            // Codeless 开关判断
                            JSONObject obj = (JSONObject) object;
                            // An event without event_type_id counts as a manual event and is
                            // always saved, as is any H5 event; other native events need the click
                            // switch and an element type outside the blacklist.
                            String eventTypeId = obj.has("event_type_id") ? obj.optString("event_type_id") : "";
                            if (TextUtils.isEmpty(eventTypeId)) {
                                // 手动事件不参与开关控制
                                saveEvent(object);
                            } else if (obj.has("is_h5")) {
                                // H5数据不参与开关控制
                                saveEvent(object);
                            } else {
                                // native点击数据需遵照全埋点开关控制
                                if (isCodelessClickEnabled(appContext)) {
                                    if (!this.isCodelessBlacklisted(appContext, obj)) {
                                        saveEvent(object);
                                    }
                                } else {
                                    TrackLog.debug(TAG, "--->>> 全埋点点击事件数据不允许上报");
                                }
                            }
                        }
                    }

                    // Because saveEvent buffered this same object, the subp 0 set here also shows
                    // in the buffered event. A null payload ends the case here through the
                    // swallowed exception.
                    JSONObject jsonObject = (JSONObject) object;
                    if (jsonObject.has("is_h5")) {
                        TrackLog.debug(TAG, "--->>> 主进程H5事件，不生成subp字段。");
                    } else {
                        // 加入主进程标识
                        jsonObject.put("subp", 0);
                    }

                    // Events whose __i is "-1" are kept but do not trigger a send.
                    if (!"-1".equals(jsonObject.optString("__i"))) {
                        sendNormalData(false);
                    }
                } catch (Throwable e) {
                }
                break;

            // The event is saved without filtering and, unless its __i is "-1", a normal send is
            // attempted.
            case CUSTOM_TIME_CODE:
                try {
                    if (object != null) {
                        saveEvent(object);
                    }

                    if (!"-1".equals(((JSONObject) object).optString("__i"))) {
                        sendNormalData(false);
                    }
                } catch (Throwable e) {
                }
                break;

            case SYNC_AUTO_TRIGGER:
                CodelessTrigger.trigger(appContext);
                break;

            case IS_AUTO_PAGE_TRACK_ENABLE:
                SessionStarter.start(appContext);
                break;

            // After the session manager opens the session, the flag lets a later network recovery
            // retry the start send.
            case START_SESSION_CODE:
                TrackLog.debug(TAG, "--->>> START_SESSION");
                SessionManager.getInstance().onStartSession(appContext, object);
                synchronized (stateLock) {
                    startSessionFlag = true;
                }
                break;

            case END_SESSION_CODE:
                SessionManager.getInstance().onEndSession(appContext, object);
                break;

            case INSTANT_SESSION_START:
                TrackLog.debug(TAG, "--->>> INSTANT_SESSION_START");
                SessionManager.getInstance().onInstantSessionStart(appContext, object);
                synchronized (stateLock) {
                    instantSessionStarted = true;
                }
                break;

            case INSTANT_SESSION_START_CONTINUE:
                onInstantSessionStart();
                break;

            // Pending instant data is sent before the switch, so it still goes out under the old
            // account.
            case PROFILE_SIGNIN_CODE:
                TrackLog.debug(TAG, "--->>> PROFILE_SIGNIN");
                // 在执行切换之前，立即数据上报
                sendInstantData(null, true);
                // 账号登入流程
                onProfileSignIn(object);
                break;

            // As with sign-in, pending instant data goes out before the account is cleared.
            case PROFILE_SIGNOFF_CODE:
                TrackLog.debug(TAG, "--->>> PROFILE_SIGNOFF");
                // 在执行切换之前，立即数据上报
                sendInstantData(null, true);
                // 账号登出流程
                onProfileSignOff(object);
                break;

            // Writes the buffer to the store without attempting a send.
            case FLUSH_MEMORY_CODE:
                flushMemoryData();
                break;

            case ACTIVITY_VISIBLE_CODE:
                // The repost happens only while the flag is on, so turning it off ends the 5 s
                // cycle at the next run.
                if (ExperimentFlags.isEnabled("header_foreground_count")) {
                    if (AppInfo.getCurrentActivity(appContext) != null) {
                        SessionManager.recordForeground(appContext);
                    }
                    // 5秒后再次触发
                    DelayedTaskScheduler.sendEventDelayed(appContext, ACTIVITY_VISIBLE_CODE, EnvelopeUtils.getCallback(appContext), null, 5000L);
                }
                break;

            /**
             * 组装即时数据。
             */
            case INSTANT_DATA_SEND_CODE:
                // A true startType skips the isInstantSendAllowed check.
                sendInstantData(object, true);
                break;

            /**
             * 即时id事件处理
             */
            case INSTANT_EVENT_ID_CODE:
                handleInstantIdEvent(object);
                break;

            /**
             * 页面结束数据收集
             */
            case PAGE_END_QUEUE_CODE:
                // 非主进程不处理。
                try {
                    // Only the main process turns queued page objects into page end events; other
                    // processes drop the queue.
                    if (!DeviceUtils.isMainProcess(appContext)) {
                        return;
                    }

                    JSONArray pageQueue = (JSONArray) object;
                    if (pageQueue != null) {
                        // Entries that are not JSON objects are skipped; each remaining one is
                        // rebuilt by buildPageEnd and handed back to PageTracker.
                        for (int i = 0; i < pageQueue.length(); i++) {
                            JSONObject pageObj = null;
                            try {
                                pageObj = pageQueue.getJSONObject(i);
                                if (pageObj == null) {
                                    continue;
                                }
                            } catch (JSONException e) {
                                continue;
                            }

                            PageEvent event = buildPageEnd(pageObj);
                            if (event == null || TextUtils.isEmpty(event.name)) {
                                continue;
                            }

                            // Each queued page end is passed back into PageTracker.onEvent with
                            // its cusp entries and $$_ignore set to "1" as the attributes, and the
                            // built properties as the page payload.
                            if (event.properties != null) {
                                Map properties = new HashMap();
                                DeviceUtils.jsonToMap(pageObj.optJSONObject("cusp"), properties);
                                properties.put("$$_ignore", "1");
                                PageTracker.getInstance().onEvent(appContext, event.getName(), properties, -1L, event.getProperties(),
                                        null, null);
                            }
                        }
                    }
                } catch (Throwable e) {
                }
                break;

            case PAGE_END_EVENT_CODE:
                if (object != null && object instanceof String) {
                    String pageName = (String) object;
                    PageTracker.getInstance().setPageEnd(pageName);
                }
                break;

            case BUILD_ENVELOPE_IMMEDIATELY:
                TrackLog.debug(TAG, "--->>> recv BUILD_ENVELOPE_IMMEDIATELY.");
                try {
                    // Quasi-realtime strategies skip this immediate send; other strategies send
                    // with isStart true, still through trySendPolicy.
                    if (DeviceUtils.isMainProcess(appContext)) {
                        ReportPolicy.ReportStrategy strategy = reportPolicy.getStrategy();
                        if (strategy instanceof ReportPolicy.ReportStrategyQuasiRealtime) {
                            break;
                        } else {
                            sendNormalData(true);
                        }
                    }
                } catch (Throwable e) {
                }
                break;

            case DELAY_BUILD_ENVELOPE:
                TrackLog.debug(TAG, "--->>> receive DELAY_BUILD_ENVELOPE event.");
                DelayedTaskScheduler.sendEvent(appContext, DELAY_BUILD_ENVELOPE_RESEND, EnvelopeUtils.getCallback(appContext), null);

                DelayedTaskScheduler.sendEvent(appContext, INSTANT_SESSION_START_CONTINUE, EnvelopeUtils.getCallback(appContext), null);
                break;

            case DELAY_BUILD_ENVELOPE_RESEND:
                sendInstantData(object, false);
                break;

            case PAGE_BACKGROUND_SET:
                PageTracker.getInstance().onPageBackground(object);
                break;

            case PAGE_VISIBLE_SET:
                PageTracker.getInstance().onPageVisible();
                break;

            case PAGE_INVISIBLE_SET:
                PageTracker.getInstance().onPageInvisible();
                break;

            case MANUAL_TRIGGER_CODE:
                if (object != null && object instanceof String) {
                    String trigger = (String) object;
                    PageTracker.getInstance().setManualTrigger(trigger);
                }
                break;

            // A null payload, or neither reflected class loaded, ends the case. A JSON payload
            // lacking uid or provider still calls both setters with empty strings; payloads of
            // other types are ignored.
            case PROFILE_CHANGE_NOTIFY:
                if (object == null) {
                    return;
                }

                if (crashLibClass == null && efsLibClass == null) {
                    return;
                }

                TrackLog.debug(TAG, "--->>> PROFILE_CHANGE_NOTIFY");
                // notify
                try {
                    String provider = "";
                    String puid = "";

                    if (object instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) object;
                        if (jsonObject.has("uid") && jsonObject.has("provider")) {
                            provider = jsonObject.getString("provider");
                            puid = jsonObject.getString("uid");
                        }

                        setCrashPuid(puid, provider);
                        setEfsPuid(puid, provider);
                    }
                } catch (Throwable e) {
                }
                break;

            case PAGE_PROPERTY_SET_CODE:
                // Needs a non-empty page_name and a page_property object; otherwise nothing is
                // set.
                if (object != null && object instanceof JSONObject) {
                    try {
                        JSONObject jsonObject = (JSONObject) object;
                        String pageName = jsonObject.optString("page_name");
                        JSONObject pageProperty = jsonObject.optJSONObject("page_property");
                        if (!TextUtils.isEmpty(pageName) && pageProperty != null) {
                            HashMap properties = new HashMap();
                            DeviceUtils.jsonToMap(pageProperty, properties);
                            PageTracker.getInstance().setPageProperties(appContext, pageName, properties);
                        }
                    } catch (Throwable e) {
                    }
                }
                break;

            case TRANS_PROPERTIES_CODE:
                if (object != null && object instanceof JSONObject) {
                    try {
                        JSONObject jsonObject = (JSONObject) object;
                        JSONObject tranProperty = jsonObject.optJSONObject("transp");
                        if (tranProperty != null) {
                            HashMap properties = new HashMap();
                            DeviceUtils.jsonToMap(tranProperty, properties);
                            PageTracker.getInstance().setTransProperties(appContext, properties);
                        }
                    } catch (Throwable e) {
                    }
                }
                break;
        }

    }

    /**
     * Returns true only when the buffer is non-empty and every non-empty buffered event has a
     * session id other than empty or "-1". When a session is open, prepareEvents runs first to
     * flush stored data and fill ids. Example: with no open session, an event without __i stays
     * unassigned and the result is false. An exception leaves the result true.
     */
    private boolean allEventsAssigned() {
        boolean result = true;
        try {
            if (!TextUtils.isEmpty(SessionManager.getInstance().getCurrentSessionId())) {
                prepareEvents(appContext);
            }

            if (memoryEvents.length() <= 0) {
                return false;
            }

            for (int i = 0; i < memoryEvents.length(); i++) {
                JSONObject eventObj = memoryEvents.optJSONObject(i);
                if (eventObj != null && eventObj.length() > 0) {
                    String sessionId = eventObj.optString("__i");
                    if (TextUtils.isEmpty(sessionId) || "-1".equals(sessionId)) {
                        // 存在无效（会话与事件不一致）事件
                        return false;
                    }
                }
            }
        } catch (Throwable e) {
        }

        return result;
    }

    /**
     * 落库存储中的数据，并补全内存事件的session id。
     */
    public void prepareEvents(Context context) {
        // Store data is flushed before ids are filled, and exceptions from either step are
        // swallowed.
        try {
            SessionStore.getInstance(context).flush();
            assignSessionIds();
        } catch (Throwable e) {
        }
    }

    /**
     * 填充事件对应的session id。 发送事件时选择的就是当前的session id。
     */
    private void assignSessionIds() {
        // Rebuilds the buffer in order, giving each event with an empty or "-1" __i the current
        // session id, or "-1" when no session is open. Empty objects are kept as they are; an
        // element that throws, such as a non-object entry, is left out of the new array.
        if (memoryEvents.length() <= 0) {
            return;
        }

        JSONArray filledArray = new JSONArray();
        for (int i = 0; i < memoryEvents.length(); ++i) {
            try {
                JSONObject eventObj = memoryEvents.getJSONObject(i);
                if (eventObj == null || eventObj.length() <= 0) {
                    // 空数据补齐
                    filledArray.put(eventObj);
                    continue;
                }

                // 补全事件的session id.
                String sessionId = eventObj.optString("__i");
                if (TextUtils.isEmpty(sessionId) || "-1".equals(sessionId)) {
                    String currentSessionId = SessionManager.getInstance().getCurrentSessionId();
                    if (TextUtils.isEmpty(currentSessionId)) {
                        sessionId = "-1";
                    } else {
                        sessionId = currentSessionId;
                    }
                    eventObj.put("__i", sessionId);
                }

                // 事件关联入数组
                filledArray.put(eventObj);
            } catch (Throwable e) {
            }
        }

        memoryEvents = filledArray;
    }

    /**
     * Ids are filled and the buffer written to the store before a packet is built, so the packet
     * can include these events. The policy check here refuses only under a codeless strategy whose
     * shouldSend(false) is false.
     */
    public void onBackground(Object object) {
        prepareEvents(appContext);
        flushMemoryData();
        if (isPolicyAllowing(false)) {
            constructMessage();
        }
    }

    /**
     * 事件落库后，清空内存事件队列。
     */
    public void flushMemoryData() {
        // An empty buffer is a no-op. The same array is saved and announced before being replaced.
        try {
            if (memoryEvents.length() > 0) {
                TrackLog.debug(TAG, "--->>>*** flushMemoryData: 事件落库。");
                SessionStore.getInstance(appContext).saveEvents(memoryEvents);
                EventDispatcher.dispatch(DeviceUtils.getProcessName(appContext),
                        "applog_event_save_db", memoryEvents);
                // 重建memoryEvents
                memoryEvents = new JSONArray();
            }
        } catch (Throwable e) {
        }
    }

    public void sendCodelessData() {
        // Sends without trySendPolicy, so no flush happens here and only a codeless strategy can
        // refuse.
        if (this.isPolicyAllowing(false)) {
            constructMessage();
        }
    }

    /**
     * 普通消息的发送判定。
     */
    private boolean trySendPolicy(boolean isStart) {
        // Returns whether a normal send may go ahead. A set first-send flag allows it at once,
        // skipping the policy refresh and the flush. Otherwise the policy is refreshed and the
        // strategy asked; when it allows, the buffer is flushed only if every buffered event has a
        // session id, so unassigned events stay in memory until a session exists.
        if (reportPolicy == null) {
            reportPolicy = new ReportPolicyManager();
        }

        /**
         * analy_team机制
         */
        if (this.hasAnalyticsFlag()) {
            return true;
        }

        // refreshPolicy keeps the previous config pair if reading fails, and getStrategy then
        // rebuilds the strategy from whatever pair is held.
        reportPolicy.refreshPolicy();
        ReportPolicy.ReportStrategy strategy = reportPolicy.getStrategy();
        boolean allow = strategy.shouldSend(isStart);

        if (allow) {
            if ((strategy instanceof ReportPolicy.ReportStrategyBatch
                    || strategy instanceof ReportPolicy.ReportStrategyInstant
                    || strategy instanceof ReportPolicy.ReportStrategyQuasiRealtime) && allEventsAssigned()) {
                //如果有无效事件，则不应该清空缓存
                flushMemoryData();
            }

            // Codeless strategies flush under the same session id condition; other strategy types
            // never flush here.
            if (strategy instanceof ReportPolicy.ReportStrategyCodeless && allEventsAssigned()) {
                flushMemoryData();
            }

            if (DebugFlags.isLogEnabled()) {
                Logger.log("数据发送策略 : " + strategy.getClass().getSimpleName());
            }
        }
        return allow;
    }

    /**
     * Only a codeless strategy can refuse: normal data asks isSendAllowed, other data asks
     * shouldSend(false). Every other strategy allows.
     */
    private boolean isPolicyAllowing(boolean isNormalData) {
        if (reportPolicy == null) {
            reportPolicy = new ReportPolicyManager();
        }

        ReportPolicy.ReportStrategy strategy = reportPolicy.getStrategy();
        if (strategy instanceof ReportPolicy.ReportStrategyCodeless) {
            if (isNormalData) {
                return ((ReportPolicy.ReportStrategyCodeless) strategy).isSendAllowed();
            } else {
                return strategy.shouldSend(false);
            }
        }

        return true;
    }

    /**
     * 发送普通消息，先经过trySendPolicy()判定。
     */
    public void sendNormalData(boolean isStart) {
        if (!trySendPolicy(isStart)) {
            return;
        }

        // getStrategy recomputes the strategy here. Quasi-realtime start sends need
        // isInstantSendAllowed and its other sends need U_APP reporting allowed; all other
        // strategies need only U_APP reporting allowed.
        if (reportPolicy.getStrategy() instanceof ReportPolicy.ReportStrategyQuasiRealtime) {
            // 准实时数据发送
            if (isStart) {
                if (ConfigUtils.isInstantSendAllowed(appContext)) {
                    TrackLog.debug(TAG, "--->>> send session start in policy ReportQuasiRealtime.");
                    constructMessage();
                }
            } else {
                if (ConfigUtils.isReportAllowed(appContext, EventListener.ReportType.U_APP)) {
                    TrackLog.debug(TAG, "--->>> send normal data in policy ReportQuasiRealtime.");
                    constructMessage();
                }
            }
        } else {
            // 非准实时数据发送
            if (ConfigUtils.isReportAllowed(appContext, EventListener.ReportType.U_APP)) {
                TrackLog.debug(TAG, "--->>> constructMessage()");
                constructMessage();
            }
        }
    }

    /**
     * 发送即时消息。startType为false时需先通过ConfigUtils.isInstantSendAllowed检测。
     */
    public void sendInstantData(Object object, boolean startType) {
        // Both paths still need isPolicyAllowing(true); only a false startType adds the
        // isInstantSendAllowed check.
        if (startType) {
            if (isPolicyAllowing(true)) {
                constructInstantMessage();
            }
        } else {
            if (ConfigUtils.isInstantSendAllowed(appContext)) {
                if (isPolicyAllowing(true)) {
                    constructInstantMessage();
                }
            }
        }
    }

    /**
     * 组装即时数据包。
     */
    private void constructInstantMessage() {
        // Builds the instant packet, wraps header and content into an envelope, announces and
        // optionally logs it, then hands it to handleInstantPacket. Returns early when the packet
        // is null or empty, which includes an oversized packet dropped by dropOversizePacket, or
        // when it lacks header or content.
        JSONObject jsonObject = buildInstantPacket(ConfigUtils.getMaxPacketSize(appContext));
        if (jsonObject == null || jsonObject.length() < 1) {
            return;
        }

        JSONObject header = (JSONObject) jsonObject.opt("header");
        JSONObject content = (JSONObject) jsonObject.opt("content");

        if (appContext == null || header == null || content == null) {
            return;
        }

        TrackLog.debug(TAG, "--->>> constructInstantMessage: request build envelope.");
        JSONObject envelope = ConfigUtils.buildEnvelope(appContext, header, content);

        if (envelope != null) {
            try {
                // An exception code in the envelope is only logged here; handleInstantPacket
                // decides what to do with it.
                if (envelope.has("exception")) {
                    TrackLog.debug(TAG, "Build envelope error code: " + envelope.getInt("exception"));
                }
            } catch (Throwable e) {
            }

            EventDispatcher.dispatch(DeviceUtils.getProcessName(appContext),
                    "applog_event_pack", envelope);

            if (DebugFlags.isLogEnabled()) {
                logStartPayload(envelope);
            }
            handleInstantPacket(envelope);
        }
    }

    /**
     * 组装并发送非即时数据。
     */
    private void constructMessage() {
        // Same flow as the instant path but with buildSessionPacket; an oversized packet is split
        // rather than dropped, and its header then carries eof, which handleNormalResponse checks.
        JSONObject jsonObject = buildSessionPacket(ConfigUtils.getMaxPacketSize(appContext));
        if (jsonObject == null || jsonObject.length() < 1) {
            return;
        }

        JSONObject header = (JSONObject) jsonObject.opt("header");
        JSONObject content = (JSONObject) jsonObject.opt("content");

        if (appContext == null || header == null || content == null) {
            return;
        }

        JSONObject envelope = ConfigUtils.buildEnvelope(appContext, header, content);
        if (envelope != null) {
            try {
                if (envelope.has("exception")) {
                    TrackLog.debug(TAG, "Build envelope error code: " + envelope.getInt("exception"));
                }
            } catch (Throwable e) {
            }

            EventDispatcher.dispatch(DeviceUtils.getProcessName(appContext),
                    "applog_event_pack", envelope);

            if (DebugFlags.isLogEnabled()) {
                logEventPayload(envelope);
            }
            handleUploadResult(envelope);
        }
    }

    public void notifyNetworkAvailable2() {
    }

    /**
     * Any stored value other than 0 counts as set, including -1 when the key is absent; a null
     * context, missing preferences or an exception give false.
     */
    private boolean hasAnalyticsFlag() {
        try {
            if (appContext != null) {
                SharedPreferences sp = PrefsUtils.getPreferences(appContext);
                if (sp != null) {
                    long anaTeam = sp.getLong("ana_is_f", -1);

                    if (anaTeam != 0) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * Writes the current time once, only while the first-send flag is set and no time is stored.
     * After buildHeader clears the flag this no longer runs, which is why onStart calls it before
     * sending.
     */
    private void recordFirstActivateTime() {
        try {
            // 未记录激活时间时，记录当前时间。
            if (this.hasAnalyticsFlag() && appContext != null) {
                SharedPreferences sp = PrefsUtils.getPreferences(appContext);
                if (sp != null) {
                    long firstTime = sp.getLong("first_activate_time", 0);
                    // first time flag not set.
                    if (firstTime == 0) {
                        long now = System.currentTimeMillis();
                        sp.edit().putLong("first_activate_time", now).commit();
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 网络可用时，触发即时数据及会话数据的发送。
     */
    public void notifyNetworkAvailable() {
        // Both flags are read in separate lock sections; the resulting messages are posted through
        // DelayedTaskScheduler and handled later by handleMessage.
        if (appContext == null) {
            return;
        }

        synchronized (stateLock) {
            if (this.instantSessionStarted) {
                TrackLog.debug(TAG, "--->>> network is now available, rebuild instant session data packet.");
                DelayedTaskScheduler.sendEvent(appContext, INSTANT_DATA_SEND_CODE, EnvelopeUtils.getCallback(appContext), null);
            }
        }

        synchronized (stateLock) {
            if (this.startSessionFlag) {
                DelayedTaskScheduler.sendEvent(appContext, INSTANT_SESSION_START_CONTINUE, EnvelopeUtils.getCallback(appContext), null);
            }
        }
    }

    /**
     * Ignores null, empty and non-JSON envelopes; an exception code of 101 is ignored, while any
     * other code or none leads to handleInstantResponse.
     */
    public void handleInstantPacket(Object object) {
        if (object != null) {
            try {
                JSONObject envelope = (JSONObject) object;
                if (envelope.length() > 0) {
                    if (envelope.has("exception")) {
                        // 错误码101时不处理
                        if (101 == envelope.getInt("exception")) {

                        } else {
                            handleInstantResponse(envelope);
                        }
                    } else {
                        handleInstantResponse(envelope);
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Mirrors handleInstantPacket for normal envelopes, passing everything except code 101 to
     * handleNormalResponse.
     */
    public void handleUploadResult(Object object) {
        if (object != null) {
            try {
                JSONObject envelope = (JSONObject) object;
                if (envelope.length() > 0) {
                    if (envelope.has("exception")) {
                        // 错误码101时不处理
                        if (101 == envelope.getInt("exception")) {

                        } else {
                            handleNormalResponse(envelope);
                        }
                    } else {
                        handleNormalResponse(envelope);
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Clears stored data after a normal upload. With eof in the header, an analytics body holding
     * sessions deletes errors, events and sessions and finishes cleanup; one without sessions only
     * logs. Without eof, only the kinds present in the body are deleted and cleanup always
     * finishes. A missing header throws, is swallowed, and nothing is deleted.
     */
    private void handleNormalResponse(JSONObject object) {
        try {
            JSONObject headerObj = object.getJSONObject("header");
            if (headerObj.has("eof")) {
                if (object.has("content")) {
                    object = object.getJSONObject("content");
                }

                if (object.has("analytics")) {
                    JSONObject obj = object.getJSONObject("analytics");
                    if (obj.has("sessions")) {
                        SessionStore.getInstance(appContext).deleteErrors();
                        SessionStore.getInstance(appContext).deleteEvents();
                        SessionStore.getInstance(appContext).deleteSessions(true, false);
                        SessionStore.getInstance(appContext).finishCleanup();
                    } else {
                        TrackLog.debug(TAG, "--->>> Error, Should not go to this branch.");
                    }
                }
            } else {
                if (object.has("content")) {
                    object = object.getJSONObject("content");
                }

                if (object.has("analytics")) {
                    JSONObject obj = object.optJSONObject("analytics");
                    if (obj != null && obj.length() > 0) {
                        if (obj.has("sessions")) {
                            SessionStore.getInstance(appContext).deleteSessions(true, false);
                        }

                        if (obj.has("ekv") || obj.has("gkv")) {
                            // 清除事件列表
                            SessionStore.getInstance(appContext).deleteEvents();
                        }

                        if (obj.has("error")) {
                            SessionStore.getInstance(appContext).deleteErrors();
                        }
                    }
                }

                SessionStore.getInstance(appContext).finishCleanup();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Events are flushed first so they stay with the old session. The switch runs only for a new
     * provider or uid: the session and the automatic session close at the payload timestamp, the
     * profile is saved, rank resets, a new session opens, listeners and child processes are told,
     * and the automatic session reopens if it was switched. A payload missing provider, uid or ts
     * throws before any switch.
     */
    private void onProfileSignIn(Object object) {
        try {
            prepareEvents(appContext);
            flushMemoryData();
            JSONObject profileObj = (JSONObject) object;
            if (profileObj != null && profileObj.length() > 0) {
                String newProvider = profileObj.getString("provider");
                String newPuid = profileObj.getString("uid");
                long timestamp = profileObj.getLong("ts");
                boolean sessionAutoSwitch = false;
                String[] profileInfo = ProfileStore.getProfile(appContext);
                if (profileInfo == null) {
                } else {
                    // The same provider and uid as stored means no change, and the method returns
                    // after the flush.
                    if (!newProvider.equals(profileInfo[0]) || !newPuid.equals(profileInfo[1])) {
                    } else {
                        return;
                    }
                }

                SessionManager manager = SessionManager.getInstance();

                manager.closeSession(appContext, timestamp);
                // Read only for the log line; the new session is opened further down.
                String sessionId = ProfileIdentity.getInstance().getSessionId(appContext);
                sessionAutoSwitch = manager.closeAutoSession(appContext, timestamp, false);
                ProfileStore.saveProfile(appContext, newProvider, newPuid);
                // 账号变更相当于新用户，重置rank值。
                TrackLog.debug(TAG, "账号登入，重置rank值。");
                resetRank();
                TrackLog.debug(TAG, "--->>> onProfileSignIn: force generate new session: session id = "
                        + sessionId);
                // Saving the profile and resetting rank come before openSession, so events saved
                // after the switch start again at rank 0.
                SessionManager.getInstance().openSession(appContext, timestamp, true);
                synchronized (profileLock) {
                    if (!profileListeners.isEmpty()) {
                        Iterator<ProfileListener> iterator = profileListeners.iterator();
                        while (iterator.hasNext()) {
                            iterator.next().onProfileChanged();
                        }
                    }

                    // 通知子进程账号登入。
                    EventDispatcher.notifyProfileChange(DeviceUtils.getProcessName(ContextProvider.getAppContext()), true, newPuid);
                }

                if (sessionAutoSwitch) {
                    SessionManager.getInstance().reopenAutoSession(appContext, timestamp);
                }
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Sign-off flushes events, then switches only when a stored profile has both provider and uid.
     * Unlike sign-in, the automatic session is reopened before listeners are notified, and child
     * processes receive false with an empty uid. Exceptions are logged only when Logger.DEBUG is
     * set.
     */
    private void onProfileSignOff(Object object) {
        try {
            JSONObject profileObj = (JSONObject) object;
            if (profileObj != null && profileObj.length() > 0) {
                boolean sessionAutoSwitch = false;
                long timestamp = profileObj.getLong("ts");
                prepareEvents(appContext);
                flushMemoryData();
                String[] profileInfo = ProfileStore.getProfile(appContext);
                if (profileInfo == null || TextUtils.isEmpty(profileInfo[0])
                        || TextUtils.isEmpty(profileInfo[1])) {
                    // 无账号信息，跳过切换流程
                } else {
                    SessionManager manager = SessionManager.getInstance();
                    manager.closeSession(appContext, timestamp);
                    String sessionId = ProfileIdentity.getInstance().getSessionId(appContext);
                    TrackLog.debug(TAG, "--->>> onProfileSignIn: force generate new session: session id = "
                            + sessionId);
                    sessionAutoSwitch = manager.closeAutoSession(appContext, timestamp, false);
                    ProfileStore.clearProfile(appContext);
                    // 账号变更相当于新用户，重置rank值。
                    TrackLog.debug(TAG, "账号登出，重置rank值。");
                    resetRank();
                    SessionManager.getInstance().openSession(appContext, timestamp, true);
                    if (sessionAutoSwitch) {
                        SessionManager.getInstance().reopenAutoSession(appContext, timestamp);
                    }

                    synchronized (profileLock) {
                        if (!profileListeners.isEmpty()) {
                            Iterator<ProfileListener> iterator = profileListeners.iterator();
                            while (iterator.hasNext()) {
                                iterator.next().onProfileChanged();
                            }
                        }
                        // 通知子进程账号登出。
                        EventDispatcher.notifyProfileChange(DeviceUtils.getProcessName(ContextProvider.getAppContext()), false, "");
                    }
                }
            }
        } catch (Throwable e) {
            if (Logger.DEBUG) {
                Logger.error(" Excepthon  in  onProfileSignOff", e);
            }
        }
    }

    /**
     * Invokes the reflected method with the class object as receiver; any failure is logged and
     * swallowed.
     */
    private void setCrashPuid(String puid, String provider) {
        if (crashLibClass != null && crashSetPuidMethod != null) {
            try {
                crashSetPuidMethod.invoke(crashLibClass, puid, provider);
            } catch (Throwable e) {
                TrackLog.info(TAG, "--->>> reflect call setPuidAndProvider method of crash lib failed.");
            }
        }
    }

    /**
     * Same pattern as setCrashPuid for the second reflected library.
     */
    private void setEfsPuid(String puid, String provider) {
        if (efsLibClass != null && efsSetPuidMethod != null) {
            try {
                efsSetPuidMethod.invoke(efsLibClass, puid, provider);
            } catch (Throwable e) {
                TrackLog.info(TAG, "--->>> reflect call setPuidAndProvider method of efs lib failed.");
            }
        }
    }

    /**
     * Copies map entries only for keys the event lacks, so existing event values win.
     */
    private void putMissing(Map map, JSONObject object) {
        if (object == null) {
            return;
        }

        if (map != null && map.size() > 0) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String key = (String) entry.getKey();
                Object value = map.get(key);
                try {
                    if (!object.has(key)) {
                        object.put(key, value);
                    }
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Copies every map entry over the event's values. With org.json, putting a null value removes
     * the key, so a null page param deletes that field from the event.
     */
    private void putAll(Map map, JSONObject object) {
        if (object == null) {
            return;
        }

        if (map != null && map.size() > 0) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String key = (String) entry.getKey();
                Object value = map.get(key);
                try {
                    object.put(key, value);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * 计算即时消息。
     */
    public JSONObject buildInstantPacket(long limitSize) {
        // 身份标识检测
        if (TextUtils.isEmpty(ProfileIdentity.getInstance().getIdentity(ContextProvider.resolve(appContext)))) {
            return null;
        }

        // Builds the instant packet; without an identity it returns null. The instant sessions are
        // read, the stored account is added as active_user, extra instant fields are applied, and
        // a header with st and app version is attached. extraState 3 always produces a packet
        // whose analytics is an empty object. An oversized result becomes null and clears the
        // instant store.
        JSONObject sessionPayload = SessionStore.getInstance(ContextProvider.resolve(appContext)).readInstantSessions(false);

        String[] profileInfo = ProfileStore.getProfile(appContext);
        if (profileInfo == null || TextUtils.isEmpty(profileInfo[0]) || TextUtils.isEmpty(profileInfo[1])) {
            // 跳过setter信息
        } else {
            JSONObject inner = new JSONObject();
            try {
                inner.put("provider", profileInfo[0]);
                inner.put("puid", profileInfo[1]);
                if (inner.length() > 0) {
                    sessionPayload.put("active_user", inner);
                }
            } catch (Throwable e) {
            }
        }

        int extraState = ExtraFieldsProvider.getInstance().getState(appContext);
        // Checked before applyInstantFields: a payload holding only active_user with extraState 0
        // yields null, even if extra fields would have been added.
        if (sessionPayload.length() == 1 && sessionPayload.optJSONObject("active_user")!=null && extraState != 3) {
            // 内容为空，在即时数据模式中不创建数据包
            return null;
        }

        ExtraFieldsProvider.getInstance().applyInstantFields(sessionPayload, appContext);

        // After extra fields are applied, a still-empty payload also yields null unless extraState
        // is 3.
        if (sessionPayload.length() <= 0 && extraState != 3) {
            // 内容为空，在即时数据模式中不创建数据包
            return null;
        }

        // 补齐
        JSONObject headerFields = buildHeaderWithState();
        if (headerFields != null) {
            this.putAppVersion(headerFields);
        }

        JSONObject rootObj = new JSONObject();
        try {
            JSONObject contentObj = new JSONObject();
            if (extraState == 3) {
                contentObj.put("analytics", new JSONObject());
            } else if (sessionPayload.length() > 0) {
                contentObj.put("analytics", sessionPayload);
            }

            if (headerFields != null && headerFields.length() > 0) {
                rootObj.put("header", headerFields);
            }

            if (contentObj.length() > 0) {
                rootObj.put("content", contentObj);
            }

            rootObj = dropOversizePacket(rootObj, limitSize);
        } catch (Throwable e) {
        }

        return rootObj;
    }

    /**
     * 计算会话消息，超过限制时切分数据包。
     */
    public JSONObject buildSessionPacket(long limitSize) {
        // 身份标识检测
        if (TextUtils.isEmpty(ProfileIdentity.getInstance().getIdentity(appContext))) {
            return null;
        }

        // Without an identity the result is null. A payload that is empty, holds only active_user,
        // only userlevel, or exactly both, yields null unless extraState is 3. Anything else, such
        // as active_user plus sessions, gets a header with app version and may be split when over
        // the size limit.
        JSONObject sessionPayload = this.buildSessionsPayload(false);
        int extraState = ExtraFieldsProvider.getInstance().getState(appContext);
        if (sessionPayload.length() <= 0) {
            if(extraState != 3) {
                return null;
            }

        } else if (sessionPayload.length() == 1) {
            JSONObject activeUserJson = sessionPayload.optJSONObject("active_user");
            if (activeUserJson != null) {
                if(extraState != 3) {
                    return null;
                }
            }

            if (!TextUtils.isEmpty(sessionPayload.optString("userlevel"))) {
                if (extraState != 3) {
                    return null;
                }
            }

        } else if (sessionPayload.length() == 2) {
            JSONObject activeUserJson = sessionPayload.optJSONObject("active_user");
            String userLevel = sessionPayload.optString("userlevel");
            if (activeUserJson != null && !TextUtils.isEmpty(userLevel) && extraState != 3) {
                return null;
            }
        }

        // 补齐。
        JSONObject headerFields = buildHeader();
        if (headerFields != null) {
            this.putAppVersionLegacy(headerFields);
        }

        JSONObject rootObj = new JSONObject();
        try {
            JSONObject contentObj = new JSONObject();
            if (extraState == 3) {
                contentObj.put("analytics", new JSONObject());
            } else if (sessionPayload.length() > 0) {
                contentObj.put("analytics", sessionPayload);
            }

            if (headerFields != null && headerFields.length() > 0) {
                rootObj.put("header", headerFields);
            }

            if (contentObj.length() > 0) {
                rootObj.put("content", contentObj);
            }

            rootObj = limitPacketSize(rootObj, limitSize);

        } catch (Throwable e) {
        }

        return rootObj;
    }

    /**
     * 计算需要传递到远端的会话数据，合并页面列表并补充账号、分组等信息。
     */
    public JSONObject buildSessionsPayload(boolean finalize) {
        // Reads stored sessions and reshapes each: autopages alone become pages, pages and
        // autopages together are merged and sorted with PageStartComparator keyed on page_start,
        // then every page's page_start is renamed ts. Example: a page with page_start 1700 ends up
        // with ts 1700 and no page_start. A merge failure is logged, and userlevel, active_user,
        // group_info and extra fields are still added afterwards.
        JSONObject sessionsObj = null;
        try {
            sessionsObj = SessionStore.getInstance(appContext).readSessions(finalize);
            if (sessionsObj == null) {
                sessionsObj = new JSONObject();
            } else {
                try {
                    if (sessionsObj.has("sessions")) {
                        JSONArray sessionsArray = sessionsObj.getJSONArray("sessions");
                        JSONArray finalizedSessions = new JSONArray();
                        for (int i = 0; i < sessionsArray.length(); i++) {
                            JSONObject session = (JSONObject) sessionsArray.get(i);
                            JSONArray pages = session.optJSONArray("pages");
                            JSONArray autoPages = session.optJSONArray("autopages");
                            // 修改自动页面列表
                            if (pages == null && autoPages != null) {
                                session.put("pages", autoPages);
                                session.remove("autopages");
                            }
                            //合并按照时间戳进行的排序
                            if (pages != null && autoPages != null) {
                                List<JSONObject> allPages = new ArrayList<>();
                                // 添加到队列
                                for (int op = 0; op < pages.length(); op++) {
                                    allPages.add((JSONObject) pages.get(op));
                                }
                                for (int ap = 0; ap < autoPages.length(); ap++) {
                                    allPages.add((JSONObject) autoPages.get(ap));
                                }
                                // 排序操作
                                PageStartComparator comparator = new PageStartComparator();
                                comparator.setKey("page_start");
                                Collections.sort(allPages, comparator);
                                // 排序完成，创建新的item
                                JSONArray allPagesArray = new JSONArray();
                                Iterator<JSONObject> iterator = allPages.iterator();
                                while (iterator.hasNext()) {
                                    allPagesArray.put(iterator.next());
                                }
                                // 修改会话参数项
                                session.put("pages", allPagesArray);
                                session.remove("autopages");
                            }
                            //end 合并按照时间戳进行的排序

                            // 统一修改page start字段
                            if (session.has("pages")) {
                                JSONArray nowPagesArray = session.optJSONArray("pages");
                                // 遍历页面列表，替换字段。
                                for (int p = 0; p < nowPagesArray.length(); p++) {
                                    JSONObject page = nowPagesArray.getJSONObject(p);
                                    if (page.has("page_start")) {
                                        page.put("ts", page.getLong("page_start"));
                                        page.remove("page_start");
                                    }
                                }
                            }

                            finalizedSessions.put(session);
                        }
                        sessionsObj.put("sessions", finalizedSessions);
                    }
                } catch (Exception e) {
                    Logger.warn("merge pages error");
                    e.printStackTrace();
                }
            }

            /**
             * 用户levels。
             */
            SharedPreferences sp = PrefsUtils.getPreferences(appContext);
            if (sp != null) {
                String userLevel = sp.getString("userlevel", "");
                if (!TextUtils.isEmpty(userLevel)) {
                    sessionsObj.put("userlevel", userLevel);
                }
            }

            // 会话发送时同步最新的provider信息。
            String[] profileInfo = ProfileStore.getProfile(appContext);
            if (profileInfo == null || TextUtils.isEmpty(profileInfo[0]) || TextUtils.isEmpty(profileInfo[1])) {
                // 跳过setter信息
            } else {
                JSONObject inner = new JSONObject();
                inner.put("provider", profileInfo[0]);
                inner.put("puid", profileInfo[1]);
                if (inner.length() > 0) {
                    sessionsObj.put("active_user", inner);
                }
            }

            // 账号分组。
            if (GroupInfo.getInstance(appContext).isValid()) {
                JSONObject groupObj = new JSONObject();
                groupObj.put(GroupInfo.getInstance(appContext).getKey(), GroupInfo.getInstance(appContext).getValue());
                sessionsObj.put("group_info", groupObj);
            }
            /**
             * 替换第三方字段
             */
            ExtraFieldsProvider.getInstance().applyFields(sessionsObj, appContext);
        } catch (Throwable e) {
            // do nothing.
        }

        return sessionsObj;
    }

    /**
     * When the packet exceeds the limit, its size is recorded in the header as eof before
     * SizeLimiter.split cuts it down; the response handlers use eof to spot a split upload.
     * Example: a 120000-byte packet with a 100000 limit gets eof 120000. A packet without a header
     * throws and is returned unchanged.
     */
    private JSONObject limitPacketSize(JSONObject rootObj, long limit) {
        try {
            long size = SizeLimiter.computeSize(rootObj);
            if (size > limit) {
                JSONObject headerObj = rootObj.getJSONObject("header");
                headerObj.put("eof", SizeLimiter.computeSize(rootObj));
                rootObj.put("header", headerObj);

                // 数据包切分。
                rootObj = SizeLimiter.split(appContext, limit, rootObj);
            }
        } catch (Throwable e) {
        }

        return rootObj;
    }

    /**
     * Instant packets are not split: over the limit the packet becomes null and all instant
     * sessions are deleted, so that data is discarded rather than retried.
     */
    private JSONObject dropOversizePacket(JSONObject rootObj, long limit) {
        try {
            long size = SizeLimiter.computeSize(rootObj);
            if (size > limit) {
                // 即时消息超限则不组包。
                rootObj = null;
                // 清空即时会话
                SessionStore.getInstance(appContext).deleteInstantSessions(true, false);
                SessionStore.getInstance(appContext).finishInstantCleanup();
                TrackLog.debug(TAG, "--->>> Instant session packet overload !!! ");
            }
        } catch (Throwable e) {
        }
        return rootObj;
    }

    /**
     * There is no duplicate check; a listener added twice is notified twice.
     */
    public void addProfileListener(ProfileListener listener) {
        synchronized (profileLock) {
            profileListeners.add(listener);
        }
    }

    /**
     * With eof, only the first session in the returned body is deleted by id, cleanup finishes,
     * and another instant send is posted to carry what remains. Without eof, all instant sessions
     * are deleted when the body holds sessions. A missing header or malformed parts throw and are
     * swallowed.
     */
    private void handleInstantResponse(JSONObject obj) {
        try {
            JSONObject headerObj = obj.getJSONObject("header");
            if (headerObj.has("eof")) {
                if (obj.has("content")) {
                    obj = obj.getJSONObject("content");
                }

                // 读取已经生成的session
                if (obj.has("analytics")) {
                    JSONObject anaBody = obj.getJSONObject("analytics");
                    if (anaBody.has("sessions")) {
                        JSONArray sessions = anaBody.getJSONArray("sessions");
                        JSONObject oneSession = sessions.optJSONObject(0);
                        if (oneSession != null) {
                            String sessionId = oneSession.optString("id");
                            if (!TextUtils.isEmpty(sessionId)) {
                                TrackLog.debug(TAG, "--->>> removeAllInstantData: really delete instant session data");
                                SessionStore.getInstance(appContext).deleteInstantSession(sessionId);
                            }
                        }
                    }
                }

                SessionStore.getInstance(appContext).finishInstantCleanup();

                // 重新组装即时数据。
                TrackLog.debug(TAG, "--->>> removeAllInstantData: send INSTANT_SESSION_START_CONTINUE event because OVERSIZE.");
                DelayedTaskScheduler.sendEvent(appContext, INSTANT_DATA_SEND_CODE, EnvelopeUtils.getCallback(appContext), null);
            } else {
                if (obj.has("content")) {
                    obj = obj.getJSONObject("content");
                }

                if (obj.has("analytics")) {
                    JSONObject sessionObj = obj.optJSONObject("analytics");
                    if (sessionObj != null && sessionObj.length() > 0) {
                        if (sessionObj.has("sessions")) {
                            // 清除实时session记录
                            SessionStore.getInstance(appContext).deleteInstantSessions(true, false);
                        }
                    }
                }

                SessionStore.getInstance(appContext).finishInstantCleanup();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Requires a non-empty payload with __ii. The key is removed before the object is serialized,
     * so the stored JSON excludes it; an empty id removes the key but stores nothing.
     */
    private void handleInstantIdEvent(Object object) {
        try {
            JSONObject eventObj = (JSONObject) object;
            if (eventObj != null && eventObj.length() > 0 && eventObj.has("__ii")) {
                String instantId = eventObj.optString("__ii");
                eventObj.remove("__ii");
                if (!TextUtils.isEmpty(instantId)) {
                    SessionStore.getInstance(appContext).saveInstantEvent(instantId, object.toString(), 2);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Ids are filled and the buffer written before the start send, so the packet includes the
     * buffered events.
     */
    public void onInstantSessionStart() {
        prepareEvents(appContext);
        flushMemoryData();
        sendNormalData(true);
    }

    /**
     * Chooses the report strategy. getStrategy recomputes it on every call from, in order, AB test
     * info, debug integrated test mode, a group policy keyed RPT, and the refreshed config values;
     * createStrategy reuses the current instance when its type already matches.
     */
    public static class ReportPolicyManager {
        private ReportPolicy.ReportStrategy strategy = null;
        /**
         * configPolicy receives the policy code and configInterval the interval, both from
         * resolveReportPolicy. Both stay -1 until refreshPolicy succeeds.
         */
        private int configPolicy = -1;
        private int configInterval = -1;
        /**
         * Fallback policy 11 with a 3000 ms interval, used when config is invalid or not yet read.
         */
        private int defaultPolicy = 11;
        private int defaultInterval = 3 * 1000;

        /**
         * Group info captured at construction and queried on each strategy update.
         */
        private GroupInfo policyConfig = null;

        public ReportPolicyManager() {
            policyConfig = GroupInfo.getInstance(appContext);
        }

        /**
         * test_report_interval is in seconds; values within [90, 86400] are returned in
         * milliseconds, anything else gives the caller's default. Example: "120" gives 120000,
         * "30" gives the default. A non-numeric value throws NumberFormatException.
         */
        public int getIntervalFromConfig(int defaultInterval) {
            int aggregatedInterval = defaultInterval;
            String realInterval = ConfigUtils.getConfigValue(appContext,
                    "test_report_interval", "-1");
            int internalInterval = Integer.valueOf(realInterval);
            // 调试用间隔时间范围为[90s, 24h].
            if (internalInterval != -1 && internalInterval >= 90
                    && internalInterval <= 86400) {
                return internalInterval * 1000;
            } else {
                return aggregatedInterval;
            }
        }

        /**
         * Returns {policy, interval in ms}. Config values are seconds, defaulting to "11" and "3".
         * Invalid policies, and valid ones other than 6 and 11, get the fallback pair. Policy 6
         * replaces an interval outside [90, 86400] with 90; policy 11 replaces one outside [1, 90]
         * with 3. Example: policy 6 with 30 gives {6, 90000}; policy 11 with 120 gives {11, 3000}.
         */
        public int[] resolveReportPolicy(int fallbackPolicy, int fallbackInterval) {
            int policy = Integer.valueOf(ConfigUtils.getConfigValue(appContext,
                    "report_policy", "11"));
            int interval = Integer.valueOf(ConfigUtils.getConfigValue(appContext,
                    "report_interval", "3"));

            if (-1 == policy || !ReportPolicy.isValidPolicy(policy)) {
                return new int[]{
                        fallbackPolicy, fallbackInterval
                };
            }

            /**
             * 验证周期区间。
             */
            if (6 == policy) {
                if (interval == -1 || interval < 90 || interval > 86400) {
                    interval = 90;
                }

                interval = interval * 1000;
                return new int[]{
                        policy, interval
                };
            } else if (11 == policy) {
                if (interval == -1 || interval < 1 || interval > 90) {
                    interval = 3;
                }

                interval = interval * 1000;
                return new int[]{
                        policy, interval
                };
            } else {
                return new int[]{
                        fallbackPolicy, fallbackInterval
                };
            }
        }

        /**
         * A non-numeric stored value throws NumberFormatException. It is caught here, and the
         * previous configPolicy and configInterval stay.
         */
        public void refreshPolicy() {
            try {
                int[] resolved = resolveReportPolicy(defaultPolicy, defaultInterval);
                configPolicy = resolved[0];
                configInterval = resolved[1];
            } catch (Throwable e) {
            }
        }

        /**
         * Keeps the current strategy when it is already of the requested type, so its state
         * survives; batch and quasi-realtime also take the new interval. Other types ignore
         * interval, and unknown policies get the default strategy.
         */
        private ReportPolicy.ReportStrategy createStrategy(int policy, int interval) {
            ReportPolicy.ReportStrategy localStrategy = null;

            switch (policy) {
                case 0:
                    localStrategy = strategy;
                    if (!(localStrategy instanceof ReportPolicy.ReportStrategyOff)) {
                        localStrategy = new ReportPolicy.ReportStrategyOff();
                    }
                    break;

                case 1:
                    localStrategy = strategy;
                    if (!(localStrategy instanceof ReportPolicy.ReportStrategyDefault)) {
                        localStrategy = new ReportPolicy.ReportStrategyDefault();
                    }
                    break;

                case 4:
                    localStrategy = strategy;
                    if (!(localStrategy instanceof ReportPolicy.ReportStrategyFixed)) {
                        localStrategy = new ReportPolicy.ReportStrategyFixed(
                                ContextUtils.getStatTracker(appContext));
                    }
                    break;

                case 6:
                    localStrategy = strategy;
                    if (localStrategy instanceof ReportPolicy.ReportStrategyBatch) {
                        ((ReportPolicy.ReportStrategyBatch) localStrategy).setInterval(interval);
                    } else {
                        localStrategy = new ReportPolicy.ReportStrategyBatch(
                                ContextUtils.getStatTracker(appContext), interval);
                    }
                    break;

                case 8:
                    localStrategy = strategy;
                    if (!(localStrategy instanceof ReportPolicy.ReportStrategyIdle)) {
                        localStrategy = new ReportPolicy.ReportStrategyIdle(
                                ContextUtils.getStatTracker(appContext));
                    }
                    break;

                case 5:
                    localStrategy = strategy;
                    if (!(localStrategy instanceof ReportPolicy.ReportStrategyNoSession)) {
                        localStrategy = new ReportPolicy.ReportStrategyNoSession(appContext);
                    }
                    break;

                case 11:
                    localStrategy = strategy;
                    if (localStrategy instanceof ReportPolicy.ReportStrategyQuasiRealtime) {
                        ((ReportPolicy.ReportStrategyQuasiRealtime) localStrategy).setInterval(interval);
                    } else {
                        localStrategy = new ReportPolicy.ReportStrategyQuasiRealtime();
                        ((ReportPolicy.ReportStrategyQuasiRealtime) localStrategy).setInterval(interval);
                    }
                    break;

                default:
                    localStrategy = strategy;
                    if (!(localStrategy instanceof ReportPolicy.ReportStrategyDefault)) {
                        localStrategy = new ReportPolicy.ReportStrategyDefault();
                    }
            }

            return localStrategy;

        }

        /**
         * Precedence: an active AB test keeps a valid codeless strategy or builds a new one.
         * Otherwise debug integrated test mode builds a new instant strategy on each call, a valid
         * RPT group uses the group's policy, and otherwise the refreshed config pair applies, or
         * the defaults when no refresh has succeeded.
         */
        protected void updateStrategy() {
            AbTestInfo abTestInfo = AbTestInfo.getInstance(appContext);
            if (abTestInfo.isActive()) {
                strategy = strategy instanceof ReportPolicy.ReportStrategyCodeless
                        && strategy.isValid() ? strategy
                        : new ReportPolicy.ReportStrategyCodeless(
                        ContextUtils.getStatTracker(appContext), abTestInfo);
            } else {
                // integrated_test equal to 1 only prints a notice in non-debug builds with logging
                // on; it changes the strategy only when Logger.DEBUG is set.
                boolean integratedTest = Integer.valueOf(ConfigUtils.getConfigValue(appContext, "integrated_test", "-1")) == 1;
                if (DebugFlags.isLogEnabled() && integratedTest && !Logger.DEBUG) {
                    ConsoleLog.printTemplate(LogTags.INTEGRATED_TEST, 3, "\\|", null, null);
                }

                if (Logger.DEBUG && integratedTest) {
                    strategy = new ReportPolicy.ReportStrategyInstant(
                            ContextUtils.getStatTracker(appContext));
                } else if (policyConfig.isValid()
                        && "RPT".equals(policyConfig.getKey())) {
                    // The interval stays 0 for group policies other than 6; for 6 it comes from
                    // test_report_interval when set, otherwise from the config interval or the
                    // default.
                    int intervalInt = 0;
                    if (policyConfig.getPolicy() == 6) {
                        if (Integer.valueOf(ConfigUtils.getConfigValue(appContext,
                                "test_report_interval", "-1")) != -1) {
                            intervalInt = getIntervalFromConfig(90 * 1000);
                        } else {
                            // 间隔时间已经被转换成毫秒
                            intervalInt = configInterval > 0 ? configInterval
                                    : defaultInterval;
                        }
                    }

                    strategy = createStrategy(policyConfig.getPolicy(), intervalInt);
                } else {
                    // Before any successful refresh, configPolicy is -1 and the defaults 11 and 3 s are
                    // used.
                    int usePolicy = configPolicy == -1 ? defaultPolicy : configPolicy;
                    int useInterval = configPolicy == -1 ? defaultInterval : configInterval;

                    strategy = createStrategy(usePolicy, useInterval);
                }
            }

            // Logs the chosen strategy when logging is on, showing intervals in seconds.
            if (DebugFlags.isLogEnabled()) {
                try {
                    if (strategy instanceof ReportPolicy.ReportStrategyDefault) {
                        ConsoleLog.printTemplate(
                                LogTags.POLICY_DEFAULT,
                                3,
                                "",
                                null, null);
                    } else if (strategy instanceof ReportPolicy.ReportStrategyBatch) {
                        String[] key = new String[]{
                                String
                                        .valueOf(((ReportPolicy.ReportStrategyBatch) strategy)
                                                .getInterval() / 1000L)
                        };
                        String[] value = new String[]{
                                "@"
                        };
                        ConsoleLog
                                .printTemplate(LogTags.POLICY_INTERVAL,
                                        3,
                                        "", value,
                                        key);
                    } else if (strategy instanceof ReportPolicy.ReportStrategyInstant) {
                        ConsoleLog
                                .printTemplate(LogTags.POLICY_REALTIME,
                                        3,
                                        "",
                                        null, null);
                    } else if (strategy instanceof ReportPolicy.ReportStrategyQuasiRealtime) {
                        String[] key = new String[]{
                                String
                                        .valueOf(((ReportPolicy.ReportStrategyQuasiRealtime) strategy)
                                                .getInterval() / 1000L)
                        };
                        String[] value = new String[]{
                                "@"
                        };
                        ConsoleLog.printTemplate(
                                LogTags.POLICY_QUASI_REALTIME,
                                3,
                                "",
                                value, key);
                    }
                } catch (Throwable e) {
                }
            }
        }

        /**
         * Each call recomputes the strategy, so two calls during one send can see different
         * configuration.
         */
        public ReportPolicy.ReportStrategy getStrategy() {
            updateStrategy();
            return strategy;
        }
    }

    /**
     * Holder idiom: the JVM initializes INSTANCE once, on first access from getInstance, and class
     * initialization keeps concurrent callers from constructing a second instance.
     */
    private abstract static class InstanceHolder {
        private static final EventReporter INSTANCE = new EventReporter();

    }

    /**
     * Name and property map of a page end event rebuilt from the page queue.
     */
    private class PageEvent {
        private String name;
        private HashMap properties;

        public PageEvent(String name, HashMap properties) {
            this.name = name;
            this.properties = properties;
        }

        public String getName() {
            return name;
        }

        public HashMap getProperties() {
            return properties;
        }
    }

    /**
     * Debug-only logging of an envelope, one line per section: events, game events, errors,
     * sessions, account and header basics. activate_msg and dplus are not printed on their own;
     * they stay in the temporary object and appear with the next section that prints, if any.
     * Session objects lose their autopages key in the envelope itself, not in a copy.
     */
    private void logEventPayload(JSONObject payload) {
        /// 构造事件payload结构日志
        if (payload == null) return;
        if (payload.length() <= 0) return;

        try {
            JSONObject tempLogObject = new JSONObject();
            int logLenth = 0;

            if(payload.has("analytics")) {
                JSONObject analytics = payload.getJSONObject("analytics");
                /// 手动事件
                if(analytics.has("ekv")) {
                    tempLogObject.put("ekv",analytics.getJSONArray("ekv"));
                    logLenth = tempLogObject.length();
                    if(logLenth > 0) {
                        String eventInfo = "事件:" + tempLogObject.toString();
                        Logger.log(eventInfo);
                        tempLogObject = new JSONObject();
                    }
                }
                /// 游戏事件
                if(analytics.has("gkv")) {
                    tempLogObject.put("gkv",analytics.getJSONArray("gkv"));
                    logLenth = tempLogObject.length();
                    if(logLenth > 0) {
                        String eventInfo = "游戏事件:" + tempLogObject.toString();
                        Logger.log(eventInfo);
                        tempLogObject = new JSONObject();
                    }
                }
                /// 错误
                if(analytics.has("error")) {
                    tempLogObject.put("error",analytics.getJSONArray("error"));
                    logLenth = tempLogObject.length();
                    if(logLenth > 0) {
                        String eventInfo = "错误:" + tempLogObject.toString();
                        Logger.log(eventInfo);
                        tempLogObject = new JSONObject();
                    }
                }
                /// 会话
                if(analytics.has("sessions")) {
                    JSONArray tempSessionsArr = analytics.getJSONArray("sessions");
                    JSONArray sessionsArr = new JSONArray();
                    JSONObject tempSession = null;
                    for(int i = 0; i<tempSessionsArr.length() ;i++) {
                        tempSession = tempSessionsArr.getJSONObject(i);
                        if(tempSession!=null && tempSession.length()>0) {
                            if(tempSession.has("autopages")) {
                                tempSession.remove("autopages");
                            }
                            sessionsArr.put(tempSession);
                        }
                    }
                    tempLogObject.put("sessions",sessionsArr);
                    logLenth = tempLogObject.length();
                    if(logLenth > 0) {
                        String sessionInfo = "会话:" + tempLogObject.toString();
                        Logger.log(sessionInfo);
                        tempLogObject = new JSONObject();
                    }
                }
                /// 激活
                if(analytics.has("activate_msg")) {
                    tempLogObject.put("activate_msg",analytics.getJSONObject("activate_msg"));
                }
                /// 账号
                if(analytics.has("active_user")) {
                    tempLogObject.put("active_user",analytics.getJSONObject("active_user"));
                    logLenth = tempLogObject.length();
                    if(logLenth > 0) {
                        String userInfo = "账号:" + tempLogObject.toString();
                        Logger.log(userInfo);
                        tempLogObject = new JSONObject();
                    }
                }
            }
            /// 点采
            if(payload.has("dplus")) {
                tempLogObject.put("dplus",payload.getJSONObject("dplus"));
            }
            /// 基础信息
            if(payload.has("header") && payload.has("header")) {
                JSONObject header = payload.getJSONObject("header");
                if(header!=null && header.length()>0 ) {
                    if(header.has("sdk_version")) {
                        tempLogObject.put("sdk_version",header.getString("sdk_version"));
                    }
                    if(header.has("device_id")) {
                        tempLogObject.put("device_id",header.getString("device_id"));
                    }
                    if(header.has("device_model")) {
                        tempLogObject.put("device_model",header.getString("device_model"));
                    }
                    if(header.has("version_code")) {
                        tempLogObject.put("version",header.getInt("version_code"));
                    }
                    if(header.has("appkey")) {
                        tempLogObject.put("appkey",header.getString("appkey"));
                    }
                    if(header.has("channel")) {
                        tempLogObject.put("channel",header.getString("channel"));
                    }

                    logLenth = tempLogObject.length();
                    if(logLenth > 0) {
                        String eventInfo = "基础信息:"  + tempLogObject.toString();
                        Logger.log(eventInfo);
                        tempLogObject = new JSONObject();
                    }
                }
            }
            logLenth = tempLogObject.length();
        } catch (Throwable ex){
            Logger.printError(ex);
        }
    }

    /**
     * Same pattern for an instant envelope, printing only sessions, account and header basics; the
     * session objects are not changed here.
     */
    private void logStartPayload(JSONObject payload) {
        /// 构造本次启动payload结构日志
        if (payload == null) return;
        if (payload.length() <= 0) return;

        try {
            JSONObject tempLogObject = new JSONObject();
            int logLenth = 0;

            if(payload.has("analytics")) {
                JSONObject analytics = payload.getJSONObject("analytics");
                /// 本次启动会话
                if(analytics.has("sessions")) {
                    JSONArray tempSessionsArr = analytics.getJSONArray("sessions");
                    JSONArray sessionsArr = new JSONArray();
                    JSONObject tempSession = null;
                    for(int i = 0; i<tempSessionsArr.length() ;i++) {
                        tempSession = tempSessionsArr.getJSONObject(i);
                        if(tempSession!=null && tempSession.length()>0) {
                            sessionsArr.put(tempSession);
                        }
                    }
                    tempLogObject.put("sessions",sessionsArr);
                    logLenth = tempLogObject.length();
                    if(logLenth > 0) {
                        String sessionInfo = "本次启动会话:" + tempLogObject.toString();
                        Logger.log(sessionInfo);
                        tempLogObject = new JSONObject();
                    }
                }
                /// 本次启动账号
                if(analytics.has("active_user")) {
                    tempLogObject.put("active_user",analytics.getJSONObject("active_user"));
                    logLenth = tempLogObject.length();
                    if(logLenth > 0) {
                        String userInfo = "本次启动账号:" + tempLogObject.toString();
                        Logger.log(userInfo);
                        tempLogObject = new JSONObject();
                    }
                }
            }

            /// 本次启动基础信息
            if(payload.has("header") && payload.has("header")) {
                JSONObject header = payload.getJSONObject("header");
                if(header!=null && header.length()>0 ) {
                    if(header.has("sdk_version")) {
                        tempLogObject.put("sdk_version",header.getString("sdk_version"));
                    }
                    if(header.has("device_id")) {
                        tempLogObject.put("device_id",header.getString("device_id"));
                    }
                    if(header.has("device_model")) {
                        tempLogObject.put("device_model",header.getString("device_model"));
                    }
                    if(header.has("version_code")) {
                        tempLogObject.put("version",header.getInt("version_code"));
                    }
                    if(header.has("appkey")) {
                        tempLogObject.put("appkey",header.getString("appkey"));
                    }
                    if(header.has("channel")) {
                        tempLogObject.put("channel",header.getString("channel"));
                    }

                    logLenth = tempLogObject.length();
                    if(logLenth > 0) {
                        String eventInfo = "本次启动基础信息:"  + tempLogObject.toString();
                        Logger.log(eventInfo);
                        tempLogObject = new JSONObject();
                    }
                }
            }
            logLenth = tempLogObject.length();
        } catch (Throwable ex){
            Logger.printError(ex);
        }
    }

    // 即时数据包header中的应用版本信息。
    private void putAppVersion(JSONObject headerFields){
        // Only when the instant store has version info: its __av and __vc fill app_version and
        // version_code, each falling back to the device value when empty. Without stored info the
        // header gets no version fields, unlike the normal packet path.
        if (!SessionStore.getInstance(ContextProvider.resolve(appContext)).hasNoInstantVersionInfo()) {
            JSONObject instantSessionItem = SessionStore.getInstance(ContextProvider.resolve(appContext)).getInstantVersionInfo();
            if (instantSessionItem != null) {
                String appVersion = instantSessionItem.optString("__av");
                String versionCode = instantSessionItem.optString("__vc");
                try {
                    if (TextUtils.isEmpty(appVersion)) {
                        headerFields.put("app_version", DeviceUtils.getAppVersionName(appContext));
                    } else {
                        headerFields.put("app_version", appVersion);
                    }

                    if (TextUtils.isEmpty(versionCode)) {
                        headerFields.put("version_code", DeviceUtils.getAppVersionCode(appContext));
                    } else {
                        headerFields.put("version_code", versionCode);
                    }
                } catch (Throwable e) {
                }
            }
        }
    }

    // 普通数据包header中的应用版本信息。
    private void putAppVersionLegacy(JSONObject headerFields) {
        // Like putAppVersion but reading normal session info; without stored info it writes the
        // device's version name and code.
        if (!SessionStore.getInstance(appContext).hasNoVersionInfo()) {
            JSONObject sessionItem = SessionStore.getInstance(appContext).getVersionInfo();
            if (sessionItem != null) {
                String appVersion = sessionItem.optString("__av");
                String versionCode = sessionItem.optString("__vc");
                try {
                    if (TextUtils.isEmpty(appVersion)) {
                        headerFields.put("app_version", DeviceUtils.getAppVersionName(appContext));
                    } else {
                        headerFields.put("app_version", appVersion);
                    }

                    if (TextUtils.isEmpty(versionCode)) {
                        headerFields.put("version_code", DeviceUtils.getAppVersionCode(appContext));
                    } else {
                        headerFields.put("version_code", versionCode);
                    }
                } catch (Throwable e) {
                }
            }
        } else {
            try {
                headerFields.put("app_version", DeviceUtils.getAppVersionName(appContext));
                headerFields.put("version_code", DeviceUtils.getAppVersionCode(appContext));
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Global codeless off means false. With an ap object naming Activity or Fragment, in any case,
     * the matching page switch decides; other element types, or no ap, leave the result true.
     */
    private boolean shouldReportPage(Context context, JSONObject jsonObject) {
        boolean enabled = this.isCodelessEnabled(context);
        if (!enabled) {
            TrackLog.debug(TAG, "--->>> 云控全埋点开关codelessEnable 关闭。");
            return false;
        }

        if (jsonObject.has("ap")) {
            JSONObject apJson = jsonObject.optJSONObject("ap");
            if (apJson != null && apJson.has("element_type")) {
                String type = apJson.optString("element_type");
                if ("Activity".equalsIgnoreCase(type)) {
                    enabled = this.isActivityCodelessEnabled(context);
                } else if ("Fragment".equalsIgnoreCase(type)) {
                    enabled = this.isFragmentCodelessEnabled(context);
                }
            }
        }

        return enabled;
    }

    /**
     * True only when ap.element_type is non-empty and CodelessConfig lists it; events without that
     * type are never blacklisted.
     */
    private boolean isCodelessBlacklisted(Context context, JSONObject jsonObject) {
        if (jsonObject.has("ap")) {
            JSONObject apJson = jsonObject.optJSONObject("ap");
            if (apJson != null && apJson.has("element_type")) {
                String type = apJson.optString("element_type");
                if (!TextUtils.isEmpty(type)) {
                    boolean blacklisted = CodelessConfig.isBlacklistedType(type);
                    if (blacklisted) {
                        TrackLog.debug(TAG, "--->>> 控件类型黑名单命中，忽略此自动点击事件。type: " + type);
                    }

                    return blacklisted;
                }
            }
        }

        return false;
    }
}
