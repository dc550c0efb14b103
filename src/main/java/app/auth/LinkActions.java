package app.auth;

/**
 * 协议链接点击处理
 */
public class LinkActions {

    /**
     * Tells the config's link listener, if there is one, which protocol link was clicked.
     */
    public static void handleClick(ClickHandler clickHandler, String label, String url) {
        if (clickHandler != null && clickHandler.linkClickListener != null) {
            clickHandler.linkClickListener.onLinkClick(label, url);
        }
    }
}
