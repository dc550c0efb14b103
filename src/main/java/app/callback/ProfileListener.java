/*
 * A single no-argument callback, so implementers can supply it as a lambda.
 */
package app.callback;

/**
 * 用户资料就绪的回调
 */
public interface ProfileListener {
    void onReady();
}
