/*
 * Holds mutable settings for the protocol page: window bars, title bar, back view, DOM storage and
 * a link listener. Fields are public and are read directly or through the is-getters. The defaults
 * are a title layout of -1 with DOM storage on, and every other field off, zero or null.
 */
package app.auth;

/**
 * 协议页面配置
 */
public class ProtocolPageConfig {

    /**
     * Told when a protocol link in the privacy text is clicked.
     */
    public interface LinkClickListener {
        void onLinkClick(String label, String url);
    }

    /** Draws the page under a transparent status bar. */
    public boolean fullScreen;
    /** 0 leaves the theme's bars alone; otherwise both bar colours are applied. */
    public int navigationBarColor;
    public int statusBarColor;
    /** 状态栏是否深色 */
    public boolean lightStatusBar;
    /** 是否隐藏底部导航栏 */
    public boolean hideNavigation;
    /** Layout of a custom title bar, -1 for the built-in bar. */
    public int titleLayoutId = -1;
    /** Index into AuthConstants.TITLES for the default title. */
    public int titleIndex;
    public boolean titleHidden;
    /** Entry name of the back view's id in the custom title layout. */
    public String backViewName;
    /**
     * On by default, so pages that use the WebView's localStorage work unless a caller turns this
     * off.
     */
    public boolean domStorageEnabled = true;
    /** Told of protocol link clicks, may be null. */
    public LinkClickListener linkClickListener;

    /**
     * The getters return the fields exactly as set and apply no defaults of their own.
     */
    public boolean isLightStatusBar() {
        return lightStatusBar;
    }

    public boolean isHideNavigation() {
        return hideNavigation;
    }

    public boolean isTitleHidden() {
        return titleHidden;
    }
}
