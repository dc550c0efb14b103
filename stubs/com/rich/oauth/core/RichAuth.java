// Stand-in for the one-tap sign-in SDK (com.rich.oauth), a carrier sign-in service whose operator
// gateway can't be reached here. It reads the operator from the SIM operator the device reports,
// shows the app's content view with a login button and the privacy line as the login page (each
// protocol name in the line opens the app.auth protocol page), and answers through the given
// callbacks. The token it gives is a random value, not one issued by an operator.
package com.rich.oauth.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.auth.ProtocolPageConfig;
import app.auth.LinkSpan;
import app.auth.ThemeHelper;
import app.auth.WebAuthDialog;

import com.rich.oauth.callback.InitCallback;
import com.rich.oauth.callback.PreLoginCallback;
import com.rich.oauth.callback.TokenCallback;

import java.util.UUID;

public class RichAuth {
    private static final RichAuth INSTANCE = new RichAuth();
    /** Id name of the return view in the protocol page's title layout. */
    private static final String CLAUSE_BACK_VIEW_NAME = "title_back";
    /** Distance in dp from the page's bottom edge to the privacy line. */
    private static final int PRIVACY_OFFSET_BOTTOM_DP = 64;
    /** Light grey, readable on the login page's dark content; the links keep the theme's colour. */
    private static final int PRIVACY_TEXT_COLOR = 0xFFBBBBBB;

    /** The login page while it is showing, else null. */
    private Dialog page;

    public static RichAuth getInstance() {
        return INSTANCE;
    }

    /** Succeeds for a non-empty app id, fails otherwise. */
    public void init(Context context, String appId, InitCallback callback) {
        // No SDK service is contacted; only the app id is checked, and the answer comes at once on
        // the calling thread.
        if (TextUtils.isEmpty(appId)) {
            callback.onInitFailure("appId is empty");
        } else {
            callback.onInitSuccess();
        }
    }

    /** The stand-in has no debug log to switch. */
    public void setDebugMode(boolean debug) {
    }

    /** The stand-in answers at once, so it has no timeout to set. */
    public void setOverTime(long timeoutMs) {
    }

    /** Number prefetch: fails when the device reports no known operator, else succeeds. */
    public void preLogin(Context context, PreLoginCallback callback) {
        // No number is fetched from the operator gateway; success only means the SIM operator maps
        // to a known type.
        if (getOperatorType(context) == null) {
            callback.onPreLoginFailure("No known SIM operator");
        } else {
            callback.onPreLoginSuccess();
        }
    }

    /** The stand-in's prefetch caches no credential, so there is nothing to clear. */
    public void delscrip(Context context) {
    }

    /**
     * Maps the SIM operator (MCC+MNC) the device reports to "1" China Mobile, "2" China Unicom,
     * "3" China Telecom, "4" China Mobile Hong Kong; null for none or any other.
     */
    public String getOperatorType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = telephonyManager == null ? null : telephonyManager.getSimOperator();
        if (simOperator == null) {
            return null;
        }
        switch (simOperator) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return "1";
            case "46001": case "46006": case "46009":
                return "2";
            case "46003": case "46005": case "46011":
                return "3";
            case "45412": case "45413":
                return "4";
            default:
                return null;
        }
    }

    /**
     * Shows the login page: the configured content view with the login button and, below it, the
     * privacy line. Pressing the button answers onTokenSuccessResult with a token and the operator
     * type; back closes the page and calls the back-press listener.
     */
    public void login(Activity activity, UIConfigBuild config, TokenCallback callback) {
        closeOauthPage();
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(activity);
        root.addView(config.authContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The page shows no masked phone number and no consent check box, unlike the real login
        // page, so pressing the button always succeeds.
        Button loginButton = new Button(activity);
        loginButton.setText(config.loginBtnText);
        loginButton.setTextColor(config.loginBtnTextColor);
        loginButton.setTextSize(config.loginBtnTextSize);
        loginButton.setTypeface(null, config.loginBtnTextBold ? Typeface.BOLD : Typeface.NORMAL);
        if (config.loginBtnBg != 0) {
            loginButton.setBackgroundResource(config.loginBtnBg);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                config.loginBtnWidth > 0 ? Math.round(config.loginBtnWidth * density) : ViewGroup.LayoutParams.WRAP_CONTENT,
                config.loginBtnHeight > 0 ? Math.round(config.loginBtnHeight * density) : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = Math.round(config.loginBtnOffsetYBottom * density);
        root.addView(loginButton, params);
        FrameLayout.LayoutParams privacyParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        privacyParams.bottomMargin = Math.round(PRIVACY_OFFSET_BOTTOM_DP * density);
        root.addView(privacyLine(activity, config), privacyParams);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        // Back cancels the dialog, which closes the page and tells the back-press listener.
        dialog.setOnCancelListener(d -> {
            page = null;
            if (config.onPressBackListener != null) {
                config.onPressBackListener.onPressBack();
            }
        });
        loginButton.setOnClickListener(v -> {
            if (config.autoCloseAuthPage) {
                closeOauthPage();
            }
            callback.onTokenSuccessResult(UUID.randomUUID().toString(), getOperatorType(activity));
        });
        page = dialog;
        dialog.show();
    }

    /**
     * The privacy text with each "&&" replaced, in order, by a protocol's name. Each name is a
     * LinkSpan that opens the protocol page for its url, whose title bar is the configured layout
     * (the built-in bar when none is given).
     */
    private TextView privacyLine(Activity activity, UIConfigBuild config) {
        ProtocolPageConfig pageConfig = ThemeHelper.getInstance(activity).getConfig();
        pageConfig.titleLayoutId = config.clauseTitleLayoutId != 0 ? config.clauseTitleLayoutId : -1;
        pageConfig.backViewName = CLAUSE_BACK_VIEW_NAME;
        String[][] protocols = {
                {config.protocolName, config.protocolUrl},
                {config.secondProtocolName, config.secondProtocolUrl}};
        String[] parts = (config.privacyContentText == null ? "" : config.privacyContentText).split("&&", -1);
        SpannableStringBuilder text = new SpannableStringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String[] protocol = i <= protocols.length ? protocols[i - 1] : new String[2];
            if (!TextUtils.isEmpty(protocol[0])) {
                int start = text.length();
                text.append(protocol[0]);
                WebAuthDialog protocolPage = new WebAuthDialog(activity, android.R.style.Theme_Light_NoTitleBar,
                        protocol[0], protocol[1]);
                text.setSpan(new LinkSpan(activity, pageConfig, protocol[0], protocol[1], protocolPage),
                        start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.append(parts[i]);
        }
        TextView line = new TextView(activity);
        line.setText(text);
        line.setTextColor(PRIVACY_TEXT_COLOR);
        line.setMovementMethod(LinkMovementMethod.getInstance());
        return line;
    }

    /** Closes the login page if it is showing. */
    public void closeOauthPage() {
        if (page != null) {
            page.dismiss();
            page = null;
        }
    }
}
