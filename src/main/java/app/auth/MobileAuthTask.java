package app.auth;

import android.content.Context;

/**
 * 移动认证请求任务
 * 
 */
public class MobileAuthTask extends TaskRunner.Task {
    public final ThemeHelper app;
    public final AuthRequest target;
    public final String clientId;
    public final String token;
    public final AuthCallback callback;

    public MobileAuthTask(ThemeHelper app, Context context, AuthRequest client, AuthRequest helper, String clientId, String token, AuthCallback callback) {
        super(context, client);
        this.app = app;
        this.target = helper;
        this.clientId = clientId;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Only a true return from prepareRequest, made with the fixed type "mobileAuth" and 0,
        // leads to onRequestPrepared.
        if (app.prepareRequest(target, clientId, token, "mobileAuth", 0, callback)) {
            ThemeHelper.onRequestPrepared(app, target);
        }
    }
}
