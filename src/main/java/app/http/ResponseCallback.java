/*
 * Receives a request's outcome: parsed JSON with its code, or an error.
 */
package app.http;

import org.json.JSONObject;

/**
 * 回调接口
 */
public interface ResponseCallback {

    void onSuccess(int resultCode, JSONObject response);

    void onError(Throwable throwable);
}
