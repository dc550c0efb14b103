/*
 * Declares only the listener interface that delivers request results, so callers must check for
 * null.
 */
package app.auth;

/**
 * Auth：接口请求
 */
public class HttpHelper {

    /**
     * Receives the parsed result of a request: a JSONObject, or null when the request failed.
     */
    public interface ResponseListener {
        void onResponse(Object obj);
    }
}
