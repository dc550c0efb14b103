// Stand-in for the one-tap sign-in SDK (com.rich.oauth), a carrier sign-in service that can't run
// here: the login page's settings. The stand-in's page uses the content view, the login button's
// settings, the two protocols with the privacy text, the protocol page's title layout, auto-close
// and the back-press listener; the other setters are taken and not drawn.
// The setter names are kept as the app calls them.
package com.rich.oauth.core;

import android.view.View;

public class UIConfigBuild {

    /** Called when the user presses back (or swipes back) on the login page. */
    public interface OnPressBackListener {
        void onPressBack();
    }

    View authContentView;
    int loginBtnBg;
    String loginBtnText;
    int loginBtnTextSize;
    boolean loginBtnTextBold;
    int loginBtnWidth;
    int loginBtnHeight;
    int loginBtnTextColor;
    int loginBtnOffsetYBottom;
    String protocolName;
    String protocolUrl;
    String secondProtocolName;
    String secondProtocolUrl;
    String privacyContentText;
    int clauseTitleLayoutId;
    boolean autoCloseAuthPage;
    OnPressBackListener onPressBackListener;

    public static class Builder {
        private final UIConfigBuild config = new UIConfigBuild();

        /** The view that fills the login page. */
        public Builder setAuthContentView(View view) { config.authContentView = view; return this; }

        public Builder setStatusBar(int color, boolean lightMode) { return this; }

        public Builder setFitsSystemWindows(boolean fits) { return this; }

        public Builder setNumberColor(int color) { return this; }

        public Builder setNumberSize(int size, boolean bold) { return this; }

        public Builder setNumberOffsetX(int offsetX) { return this; }

        public Builder setNumberOffsetY(int offsetY) { return this; }

        public Builder setCheckBoxImgName(String name) { return this; }

        public Builder setUnCheckBoxImgName(String name) { return this; }

        /** Drawable resource of the login button's background. */
        public Builder setLoginBtnBg(int drawableId) { config.loginBtnBg = drawableId; return this; }

        public Builder setLoginBtnText(String text) { config.loginBtnText = text; return this; }

        /** Text size in sp. */
        public Builder setLoginBtnTextSize(int size) { config.loginBtnTextSize = size; return this; }

        public Builder setLoginBtnTextBold(boolean bold) { config.loginBtnTextBold = bold; return this; }

        /** Width in dp. */
        public Builder setLoginBtnWidth(int width) { config.loginBtnWidth = width; return this; }

        /** Height in dp. */
        public Builder setLoginBtnHight(int height) { config.loginBtnHeight = height; return this; }

        public Builder setLoginBtnTextColor(int color) { config.loginBtnTextColor = color; return this; }

        /** Distance in dp from the page's bottom edge to the login button. */
        public Builder setLogBtnOffsetY_B(int offset) { config.loginBtnOffsetYBottom = offset; return this; }

        public Builder setLogBtnMarginLeft(int margin) { return this; }

        public Builder setLogBtnMarginRight(int margin) { return this; }

        public Builder setProtocolSelected(boolean selected) { return this; }

        public Builder setUnCheckWay(int way) { return this; }

        /** The first protocol: its name in the privacy text and the page it opens. */
        public Builder setProtocol(String name, String url) {
            config.protocolName = name;
            config.protocolUrl = url;
            return this;
        }

        public Builder setSecondProtocol(String name, String url) {
            config.secondProtocolName = name;
            config.secondProtocolUrl = url;
            return this;
        }

        /** The privacy text; each "&&" marks, in order, where a protocol's name goes. */
        public Builder setPrivacyContentText(String text) { config.privacyContentText = text; return this; }

        public Builder setPrivacyBookSymbol(boolean bookSymbol) { return this; }

        public Builder setPrivacyOffsetY(int offset) { return this; }

        public Builder setPrivacyOffsetY_B(int offset) { return this; }

        public Builder setPrivacyMarginLeft(int margin) { return this; }

        public Builder setPrivacyMarginRight(int margin) { return this; }

        public Builder setPrivacyTextSize(int size) { return this; }

        public Builder setPrivacyColor(int textColor, int protocolColor) { return this; }

        public Builder setIsGravityCenter(boolean center) { return this; }

        public Builder setCheckBoxLocation(int location) { return this; }

        public Builder setCheckBoxImageWidth(int width) { return this; }

        public Builder setCheckBoxImageheight(int height) { return this; }

        /** Whether the page closes itself once the token is delivered. */
        public Builder setAutoClosAuthPage(boolean autoClose) { config.autoCloseAuthPage = autoClose; return this; }

        public Builder setAppLanguageType(int type) { return this; }

        /** Layout of the protocol page's title bar; its return view has the id title_back. */
        public Builder setPrivacyNavReturnBackClauseLayoutResID(int layoutId) { config.clauseTitleLayoutId = layoutId; return this; }

        public Builder setAuthPageActIn(String enterAnim, String exitAnim) { return this; }

        public Builder setAuthPageActOut(String enterAnim, String exitAnim) { return this; }

        public Builder setOnPressBackListener(OnPressBackListener listener) { config.onPressBackListener = listener; return this; }

        public UIConfigBuild build() { return config; }
    }
}
