package app.auth;

import android.webkit.WebViewClient;

/**
 * 协议页面的 WebViewClient：页面内的跳转留在 WebView 中
 */
public class AuthWebViewClient extends WebViewClient {
    public final WebAuthDialog dialog;
    public final ClickHandler config;

    public AuthWebViewClient(WebAuthDialog dialog, ClickHandler config) {
        this.dialog = dialog;
        this.config = config;
    }
}
