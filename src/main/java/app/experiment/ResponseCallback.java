/*
 * Receives either a success payload or a failure message for a request.
 */
package app.experiment;

public interface ResponseCallback {
    void onSuccess(Object data);

    void onFailure(String msg);
}
