/*
 * Sends an experiment request and passes the reply to ExperimentCacheManager. The body comes from
 * ExperimentRequest.buildPayload and is POSTed through RequestHelper to the URL in ABTestSdk's
 * config. The reply text is either cached as the full experiment set or parsed for one parameter,
 * and the resulting map goes to the optional callback.
 */
package app.experiment;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

import abtest.ABTestSdk;
import app.experiment2.ExperimentRequest;
import app.http.HttpMethod;
import app.http.RequestHelper;

/**
 * 实验请求：向实验服务 POST 请求体，把返回的实验交给缓存管理
 */
public class ExperimentRequester {

    /**
     * 请求全部实验并刷新缓存，不回调也不重试
     */
    public void request() {
        // All arguments are null: no extras and no parameter, so the whole cached set is replaced,
        // and there is no callback.
        requestWithCallback(null, null, null);
    }

    /**
     * 请求实验：未指定参数名时请求全部实验并替换缓存，指定时只请求并缓存该参数的实验
     *
     * @param extras    额外参数
     * @param paramName 参数名，可为空
     * @param callback  结果回调，可为空；成功时得到解析出的 Map
     */
    public void requestWithCallback(Map extras, final String paramName, final ResponseCallback callback) {
        JSONObject payload = new ExperimentRequest(extras, paramName, null).buildPayload();
        if (payload == null) {
            // 没有 context 或设备id 时不发请求
            if (callback != null) {
                callback.onFailure("experiment request payload is empty");
            }
            return;
        }
        // The URL is read from the config on every call, so a changed URL applies to the next
        // request.
        new RequestHelper.Builder(HttpMethod.POST, ABTestSdk.getInstance().getConfig().url)
                .setParams(payload)
                .setCallback(new app.http.ResponseCallback() {
                    @Override
                    public void onSuccess(int resultCode, JSONObject response) {
                        String text = response.toString();
                        // A null or empty paramName takes the full-update path. A name such as
                        // "color" caches only that parameter's experiments and returns its map.
                        Map map = TextUtils.isEmpty(paramName)
                                ? ExperimentCacheManager.getInstance().updateExperiments(text)
                                : ExperimentCacheManager.getInstance().parseAndCache(text, paramName);
                        if (callback != null) {
                            callback.onSuccess(map);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (callback != null) {
                            // getMessage can be null, so onFailure may receive null.
                            callback.onFailure(throwable.getMessage());
                        }
                    }
                })
                .send();
    }
}
