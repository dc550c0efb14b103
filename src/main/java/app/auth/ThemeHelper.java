/*
 * Keeps one process-wide instance holding a Theme and a ProtocolPageConfig, plus two steps for
 * requests. prepareRequest fills an AuthRequest, and onRequestPrepared then hands it to its
 * callback. Later calls to getInstance return the same object, so config changes made by one
 * caller are seen by all.
 */
package app.auth;

import android.content.Context;
import android.text.TextUtils;

/**
 * 认证页面主题、配置与请求准备
 */
public class ThemeHelper {

    /**
     * Colours of the privacy text.
     */
    public static class Theme {
        /** Colour of the protocol links. */
        public int linkColor = -16007674;
    }

    private static ThemeHelper instance;

    private final Theme theme = new Theme();
    private final ProtocolPageConfig config = new ProtocolPageConfig();

    /**
     * synchronized, so two threads calling at once cannot create two instances.
     */
    public static synchronized ThemeHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeHelper();
        }
        return instance;
    }

    public Theme getTheme() {
        return theme;
    }

    /** The protocol page's config. */
    public ProtocolPageConfig getConfig() {
        return config;
    }

    /**
     * Fills the request with the client id, token, operation type and mode. An empty client id or
     * token refuses it: the callback is told and false is returned.
     */
    public boolean prepareRequest(AuthRequest request, String clientId, String token, String type, int mode, AuthCallback callback) {
        // The check runs before any field is set, so a refused request is left untouched. The
        // callback must not be null, because it is told of the refusal.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(token)) {
            callback.onFailure("clientId or token is empty");
            return false;
        }
        request.clientId = clientId;
        request.token = token;
        request.type = type;
        request.mode = mode;
        // The callback is stored for onRequestPrepared to find. Call that only after this returned
        // true, since an unfilled request has a null callback.
        request.callback = callback;
        return true;
    }

    /**
     * Hands a prepared request to its callback.
     */
    public static void onRequestPrepared(ThemeHelper helper, AuthRequest request) {
        request.callback.onPrepared(request);
    }
}
