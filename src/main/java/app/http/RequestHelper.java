/*
 * Sends one JSON request on the shared background pool and reports the outcome to a
 * ResponseCallback. The Builder collects the method, URL, parameters and callback, and send()
 * builds a RequestHelper whose constructor picks the GET or POST path. Each path serializes the
 * parameters and hands a task to TaskExecutor that sets a JSON content type and sends through
 * HttpRequest. It then maps the reply: an empty body or a non-OK code becomes onError, an OK code
 * becomes onSuccess with the parsed object, and a transport failure is passed to onError as is.
 */
package app.http;

import android.text.TextUtils;

import json.JsonFormatter;

import analytics.session.HttpCallback;
import analytics.session.HttpRequest;
import analytics.session.ResponseError;
import analytics.session.ResultCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.log.Logger;

/**
 * 请求管理
 */
public class RequestHelper {

    /**
     * The request starts from the constructor; any method other than GET or POST, null included,
     * sends nothing and never calls back.
     */
    private RequestHelper(HttpMethod method, String url, JSONObject params,
                          int timeoutMillis, ResponseCallback callback) {
        if (method == HttpMethod.GET) {
            requestGet(method, url, params, timeoutMillis, callback);
        } else if (method == HttpMethod.POST) {
            requestPost(method, url, params, timeoutMillis, callback);
        }
    }

    /**
     * 构建器
     */
    public static class Builder {

        private HttpMethod method;

        private String url;

        private JSONObject params;

        /**
         * No setter changes this, and 3000 lies outside the 1–10 range the send paths accept, so
         * built requests fall back to a 3000 ms timeout.
         */
        private int timeoutMillis = 3000;

        private ResponseCallback callback;

        public Builder(HttpMethod method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder setCallback(ResponseCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Each call starts a new, separate request.
         */
        public void send() {
            new RequestHelper(this.method, this.url, this.params,
                    this.timeoutMillis, this.callback);
        }

        public Builder setParams(JSONObject params) {
            this.params = params;
            return this;
        }
    }
 

    /**
     * Returns -1 only when the text is not a JSON object or its code is -1; a missing or
     * non-numeric code comes back from optInt as 0.
     */
    private static int parseResultCode(String responseStr) {
        int resultCode = -1;
        try {
            JSONObject response = new JSONObject(responseStr);
            int code = response.optInt("code");
            if (code != -1) {
                resultCode = code;
            }
        } catch (Exception ignored) {
            // ignored
        }
        return resultCode;
    }

    /**
     * Gives the rest of the package the same text as buildErrorMessage.
     */
    static String errorMessage(String responseStr) {
        return buildErrorMessage(responseStr);
    }

    /**
     * For a body with code 5 and msg busy this gives 错误详情 [5]: busy; text that is not a JSON
     * object gives null, which then becomes the message of the Throwable passed to onError.
     */
    private static String buildErrorMessage(String responseStr) {
        String errMsg = null;
        try {
            JSONObject response = new JSONObject(responseStr);
            int code = response.optInt("code");
            String msg = response.optString("msg");
            errMsg = "错误详情 [" + code + "]: " + msg;
        } catch (Throwable ignored) {
            // ignored
        }
        return errMsg;
    }

    private void requestGet(final HttpMethod method, final String url, final JSONObject params,
                            final int timeoutMillis, final ResponseCallback callback) {
        // Parameters are serialized on the calling thread before the task is queued; the task
        // itself runs on a pool thread.
        final String requestParams = params.toString();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> requestHeaders = new HashMap<>(1);
                requestHeaders.put("Content-Type", "application/json");
                HttpRequest httpRequest = new HttpRequest(url, HttpRequest.RequestMethod.GET, requestHeaders, new HttpCallback() {
                    @Override
                    public void onStart() {
                        Logger.info("QTRequestHelper httpRequestGet params: "+requestParams);
                    }

                    @Override
                    public void onSuccess(String response) {
                        Logger.info("request share params success: "+response);
                        // An empty body is reported as an error before any parsing.
                        if(TextUtils.isEmpty(response)){
                            callback.onError(new Throwable(ResponseError.EmptyResponse.getMessage()));
                            return;
                        }
                        // The body is parsed once for the code and again for the object handed to
                        // onSuccess; a failure in that second parse goes to onError.
                        int resultCode = parseResultCode(response);
                        if(resultCode == ResultCode.OK.getCode()){
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                callback.onSuccess(resultCode, jsonObject);
                            }catch (Exception e){
                                callback.onError(e);
                                Logger.error("parse share params result failed: "+response);
                            }
                        }else{
                            // Any code other than OK, including -1 for an unparsable body, becomes
                            // an error carrying the server's code and msg.
                            String errorMessage = buildErrorMessage(response);
                            callback.onError(new Throwable(errorMessage));
                        }

                    }
                    @Override
                    public void onFailure(Throwable throwable) {
                        // Transport failures reach the callback unchanged.
                        Logger.error("request share params failed: "+throwable.getMessage());
                        callback.onError(throwable);
                    }
                });

                int timeoutMs;
                int defaultSeconds = 3;
                // timeoutMillis is read as seconds: 1–10 becomes 1000–10000 ms, and anything else
                // becomes 3000 ms.
                if (timeoutMillis > 0 && timeoutMillis <= 10) {
                    timeoutMs = timeoutMillis * 1000;
                } else {
                    timeoutMs = defaultSeconds * 1000;
                }
                httpRequest.send(timeoutMs, requestParams);

            }
        });

    }

    /**
     * Same flow as requestGet, with the POST request method and the response pretty-printed in the
     * log.
     */
    private void requestPost(final HttpMethod method, final String url, final JSONObject params,
                                   final int timeoutMillis, final ResponseCallback callback) {
        final String requestParams = params.toString();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> requestHeaders = new HashMap<>(1);
                requestHeaders.put("Content-Type", "application/json");
                HttpRequest httpRequest = new HttpRequest(url, HttpRequest.RequestMethod.POST, requestHeaders, new HttpCallback() {
                    @Override
                    public void onStart() {
                        Logger.info("QTRequestHelper httpRequestGet start request: "+requestParams);
                    }

                    @Override
                    public void onSuccess(String response) {
                        Logger.info("QTRequestHelper request success: " + JsonFormatter.format(response));
                        if(TextUtils.isEmpty(response)){
                            callback.onError(new Throwable(ResponseError.EmptyResponse.getMessage()));
                            return;
                        }
                        int resultCode = parseResultCode(response);
                        if(resultCode == ResultCode.OK.getCode()){
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                callback.onSuccess(resultCode, jsonObject);
                            }catch (Exception e){
                                callback.onError(e);
                                Logger.error("QTRequestHelper parse result failed: "+response);
                            }
                        }else{
                            String errorMessage = buildErrorMessage(response);
                            callback.onError(new Throwable(errorMessage));
                        }

                    }
                    @Override
                    public void onFailure(Throwable throwable) {
                        Logger.error("QTRequestHelper request failed: "+throwable.getMessage());
                        callback.onError(throwable);
                    }
                });

                // Same range rule as the GET path, written as a default that a value of 1–10
                // overrides: 5 gives 5000 ms, while 0 or 3000 gives 3000 ms.
                int defaultSeconds = 3;
                int timeoutMs = defaultSeconds  * 1000;
                if (timeoutMillis > 0 && timeoutMillis <= 10) {
                    timeoutMs = timeoutMillis  * 1000;
                }

                httpRequest.send(timeoutMs, requestParams);

            }
        });

    }

}
