/*
 * Runs a mobile-auth request. It asks the helper to prepare the target request with the client id,
 * the token, the label "mobileAuth" and 0, and hands the helper and target to
 * ThemeHelper.onRequestPrepared only when that call returns true.
 */
package app.auth;

import android.content.Context;

/**
 * 移动认证请求任务
 * 
 */
public class MobileAuthTask extends TaskRunner.Task {
    public final ThemeHelper helper;
    public final AuthRequest target;
    public final String clientId;
    public final String token;
    public final AuthCallback callback;

    public MobileAuthTask(ThemeHelper helper, Context context, AuthRequest request, AuthRequest target, String clientId, String token, AuthCallback callback) {
        super(context, request);
        this.helper = helper;
        this.target = target;
        this.clientId = clientId;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (helper.prepareRequest(target, clientId, token, "mobileAuth", 0, callback)) {
            ThemeHelper.onRequestPrepared(helper, target);
        }
    }
}
