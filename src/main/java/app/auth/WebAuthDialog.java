/*
 * Shows an authorization web page in a dialog and builds its views lazily on the first show. The
 * window style comes from ThemeHelper's ProtocolPageConfig: either full screen with a transparent
 * status bar, or coloured system bars with optional light status icons and a hidden navigation
 * bar. A vertical container first gets a title bar and then a WebView, which loads the url through
 * AuthWebViewClient. The container and webView fields double as once-only flags, so later show
 * calls reuse the views.
 */
package app.auth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 授权页面
 */

public class WebAuthDialog extends Dialog {
    public WebView webView;

    /**
     * When empty, the title bar uses AuthConstants.TITLES at the config's titleIndex instead.
     */
    public String title;
    public String url;
    public LinearLayout container;

    public WebAuthDialog(Context context, int themeResId, String title, String url) {
        super(context, themeResId);
        try {
            this.title = title;
            this.url = url;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back steps through the WebView history first and dismisses only when there is nothing left
     * to go back to; this relies on show having created webView.
     */
    public void goBackOrDismiss() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Loading stops after the dialog is hidden; the null check covers a dismiss that comes
        // before the first show.
        super.dismiss();
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    public void show() {
        // Window setup runs only once, because requestWindowFeature must come before
        // setContentView, which is called at the end of this block.
        if (container == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
            ProtocolPageConfig configModel = ThemeHelper.getInstance(getContext()).getConfig();
            if (configModel.fullScreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Short-edges cutout mode exists only from Android P, so older versions keep the
                // default mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                getWindow().setAttributes(lp);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                // A navigation bar colour of 0 leaves both bar colours unchanged.
                if (configModel.navigationBarColor != 0) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    getWindow().setStatusBarColor(configModel.statusBarColor);
                    getWindow().setNavigationBarColor(configModel.navigationBarColor);
                }
                // The flags start from zero, so this replaces any visibility flags set earlier on
                // the decor view.
                int systemUiVisibility = 0;
                //状态栏是否深色
                if (configModel.isLightStatusBar()) {
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                //是否隐藏底部导航栏
                if (configModel.isHideNavigation()) {
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            }
            try {
                container = new LinearLayout(getContext());
                container.setOrientation(LinearLayout.VERTICAL);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                container.setLayoutParams(layoutParams);
                ProtocolPageConfig titleConfig = ThemeHelper.getInstance(getContext()).getConfig();
                int topRes = titleConfig.titleLayoutId;
                // For example, an empty title with titleIndex 2 gives TITLES[2]; a hidden title
                // then blanks the text anyway.
                String topText = TextUtils.isEmpty(title) ? AuthConstants.TITLES[titleConfig.titleIndex] : title;
                if (titleConfig.isTitleHidden()) {
                    topText = "";
                }
                // A layout id of -1 means there is no custom title layout, so a default bar is
                // built in code with a TitleBackListener.
                if (topRes != -1) {
                    String backRes = titleConfig.backViewName;
                    View titleView = getLayoutInflater().inflate(topRes, container, false);
                    RelativeLayout parent = ProtocolTitleBar.buildTitleBar(getContext(), titleView, 1118481, ResourceUtil.getId(getContext(), backRes), topText, null);
                    // The back view is found by its resource name; an empty name or a missing view
                    // leaves no back handler bound.
                    if (!TextUtils.isEmpty(backRes)) {
                        View back = parent.findViewById(ResourceUtil.getId(getContext(), backRes));
                        if (back != null) {
                            back.setOnClickListener(new BackClickListener(this));
                        }
                    }
                    container.addView(parent);
                } else {
                    RelativeLayout view = ProtocolTitleBar.buildTitleBar(getContext(), null, 1118481, 0x222222, topText, new TitleBackListener(this));
                    container.addView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setContentView(container);
        }
        if (webView == null) {
            ProtocolPageConfig configModel = ThemeHelper.getInstance(getContext()).getConfig();

            webView = new WebView(getContext());
            WebSettings webSettings = webView.getSettings();
            // File and content access are off, JavaScript is on, and DOM storage follows the
            // config.
            webSettings.setAllowFileAccess(false); //禁止访问文件
            webSettings.setAllowContentAccess(false);//禁止访问其他内容
            webSettings.setSavePassword(false);
            webSettings.setBuiltInZoomControls(false);//是否可缩放
            webSettings.setUseWideViewPort(true);//使用宽视口
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//单列布局
            webSettings.setDomStorageEnabled(configModel.domStorageEnabled);
            webSettings.setJavaScriptEnabled(true);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            container.addView(webView, layoutParams);
            // The client is set before loadUrl so that it handles the first page load.
            webView.setWebViewClient(new AuthWebViewClient(this, configModel));
            webView.loadUrl(url);
        }
        super.show();
    }


}
