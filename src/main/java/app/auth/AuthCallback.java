package app.auth;

/**
 * 认证请求回调
 */
public interface AuthCallback {

    /** The request was refused before it was sent. */
    void onFailure(String msg);

    /** The request is filled in and ready to be sent. */
    void onPrepared(AuthRequest request);
}
