/*
 * Keeps the one SDK instance that initialize creates, and answers variable lookups from the
 * experiment cache or by a server request. initialize must run first: getInstance is null until
 * then, and every lookup uses the instance's context. A server fetch races the request callback
 * against an optional delayed task on DelayedTaskScheduler's worker. An AtomicBoolean lets
 * whichever comes first deliver the only result.
 */
package abtest;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import analytics.common.EnvelopeUtils;
import analytics.core.DelayedTaskScheduler;
import analytics.core.EventListener;
import app.experiment.ExperimentCacheManager;
import app.experiment.ExperimentLoader;
import app.experiment.ExperimentRequester;
import app.experiment.ResponseCallback;
import app.storage.PrefsHolder;

/**
 * A/B 测试 SDK 入口：初始化后从缓存或服务端取实验变量的值
 */
public class ABTestSdk {

    // 分析 SDK 把内存事件落库的消息码
    private static final int FLUSH_MEMORY_CODE = 4105;
    // 服务端请求超时的定时任务码，只交回给它自己的监听
    private static final int FETCH_TIMEOUT_CODE = 0;

    /**
     * Volatile, so a thread calling getInstance sees the instance published under the synchronized
     * initialize.
     */
    private static volatile ABTestSdk instance;

    private final Context context;
    private final ABTestConfig config;

    protected ABTestSdk(Context context, ABTestConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * @return SDK 实例，未初始化时为 null
     */
    public static ABTestSdk getInstance() {
        return instance;
    }

    /**
     * 保存 context 与配置，准备本地存储，然后加载本地实验并向服务端请求
     *
     * @param context 上下文
     * @param config  配置
     */
    public static synchronized void initialize(Context context, ABTestConfig config) {
        // The application context is preferred so the stored context outlives any Activity passed
        // in; a null application context falls back to the argument.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PrefsHolder.init(appContext);
        // Set before ExperimentLoader.init runs, so getInstance already returns the new instance
        // during that call; a second initialize replaces it.
        instance = new ABTestSdk(appContext, config);
        new ExperimentLoader().init(appContext);
    }

    public Context getContext() {
        return context;
    }

    public ABTestConfig getConfig() {
        return config;
    }

    /**
     * 保存实验组前需要先上报的事件上报器：让分析 SDK 先把内存中的事件落库（4105）
     */
    public Reporter getReporter() {
        // Each call builds a new lambda; flush only queues the message on the scheduler's worker,
        // with no payload, and returns before it runs.
        return () -> DelayedTaskScheduler.sendEvent(context, FLUSH_MEMORY_CODE,
                EnvelopeUtils.getCallback(context), null);
    }

    /**
     * 从缓存取变量的值，未命中或类型不一致时返回默认值和空的实验id
     */
    public <T> ABTestResult getCached(String name, T defaultValue) {
        return ExperimentCacheManager.getInstance().getExperimentVariableValue(name, defaultValue);
    }

    /**
     * 向服务端请求该变量的实验并缓存，回调一次：成功时为服务端的值，失败时为默认值和空的实验id。
     * timeoutMs（大于 0 时）内没有结果也回调默认值和空的实验id；请求本身仍由 HTTP 请求的 3 秒超时限定。
     */
    public <T> void fetchFromServer(final String name, final int timeoutMs, final T defaultValue, final ABTestResultListener listener) {
        // 每条路径（成功、失败、回调中抛出的异常再转为失败）都只回调一次
        final AtomicBoolean answered = new AtomicBoolean(false);
        // onSuccess ignores data and rereads the cache with getCached, so the listener gets the
        // cached value or the default.
        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                if (answered.compareAndSet(false, true)) {
                    listener.onResult(getCached(name, defaultValue));
                }
            }

            @Override
            public void onFailure(String msg) {
                if (answered.compareAndSet(false, true)) {
                    listener.onResult(new ABTestResult(defaultValue, "", ""));
                }
            }
        };
        // A zero or negative timeoutMs schedules no timer. Example: timeoutMs 500 and a reply at
        // 800 ms: the timer's onFailure wins the flag at 500 ms and the later onSuccess is
        // dropped. The timer is never cancelled, so after a quick success it still fires and does
        // nothing.
        if (timeoutMs > 0) {
            DelayedTaskScheduler.sendEventDelayed(context, FETCH_TIMEOUT_CODE, new EventListener() {
                @Override
                public void onEvent(Object payload) {
                }

                @Override
                public void onTimeout(Object payload, int id) {
                    callback.onFailure("fetch timed out after " + timeoutMs + " ms");
                }

                @Override
                public JSONObject createReport(long timestamp) {
                    return null;
                }
            }, null, timeoutMs);
        }
        try {
            new ExperimentRequester().requestWithCallback(null, name, callback);
        } catch (Exception e) {
            // A synchronous throw from the requester becomes a failure result; if the timer
            // already answered, it is ignored.
            callback.onFailure(e.getMessage());
        }
    }

    /**
     * 缓存中有该变量的实验时直接回调缓存的值，否则向服务端请求
     */
    public <T> void fetchFromCacheThenServer(String name, int timeoutMs, T defaultValue, ABTestResultListener listener) {
        ABTestResult cached = getCached(name, defaultValue);
        // A non-empty experiment id means the variable hit a cached experiment; the listener then
        // runs on the caller's thread before this method returns.
        if (cached.experimentId != null && !cached.experimentId.isEmpty()) {
            listener.onResult(cached);
            return;
        }
        fetchFromServer(name, timeoutMs, defaultValue, listener);
    }

    /**
     * 事件上报器
     */
    public interface Reporter {
        void flush();
    }
}
