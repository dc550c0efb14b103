/*
 * Callbacks of HttpRequest.send: onStart, then either onSuccess or onFailure.
 */
package analytics.session;

/**
 * HTTP 请求的回调：开始、成功（2xx 的响应体）、失败
 */
public interface HttpCallback {
    void onStart();

    void onSuccess(String response);

    void onFailure(Throwable throwable);
}
