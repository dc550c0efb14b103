/*
 * Subclasses WebViewClient only to keep the dialog and page config it is built with. Both are
 * final, and none of WebViewClient's callbacks are overridden.
 */
package app.auth;

import android.webkit.WebViewClient;

/**
 * 协议页面的 WebViewClient：页面内的跳转留在 WebView 中
 */
public class AuthWebViewClient extends WebViewClient {
    public final WebAuthDialog dialog;
    public final ProtocolPageConfig config;

    public AuthWebViewClient(WebAuthDialog dialog, ProtocolPageConfig config) {
        this.dialog = dialog;
        this.config = config;
    }
}
