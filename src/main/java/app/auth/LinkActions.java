/*
 * Passes a clicked protocol link's label and url to the page config's listener. Without a config
 * or a listener, the click is silently dropped.
 */
package app.auth;

/**
 * 协议链接点击处理
 */
public class LinkActions {

    /**
     * Tells the config's link listener, if there is one, which protocol link was clicked.
     */
    public static void handleClick(ProtocolPageConfig pageConfig, String label, String url) {
        if (pageConfig != null && pageConfig.linkClickListener != null) {
            pageConfig.linkClickListener.onLinkClick(label, url);
        }
    }
}
