/*
 * Bridges a one-tap phone-number login SDK (RichAuth) to JavaScript as an Expo module by moving a
 * shared state machine from init to preLogin to login, where login opens the SDK's authorization
 * page. JS calls init, preLogin, login, isReady, getSimInfo and dismiss. Results come back later
 * as onInitResult, onPreLoginResult and onLoginResult events, and onNativeLog mirrors each native
 * log line. The state, pendingLogin and loginInProgress flags live in the companion object, so
 * every module instance shares them. SDK calls are posted to the main looper, and their callbacks
 * move the state forward on success or back on failure.
 */
package expo.modules.phoneautologin

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.rich.oauth.callback.InitCallback
import com.rich.oauth.callback.PreLoginCallback
import com.rich.oauth.callback.TokenCallback
import com.rich.oauth.core.RichAuth
import com.rich.oauth.core.UIConfigBuild
import com.rich.oauth.util.AuthConstants

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class PhoneAutoLoginModule : Module() {

    /**
     * These atomics belong to the class, not to an instance, so a module instance created later
     * sees the state left by an earlier one.
     */
    companion object {
        private const val TAG = "PhoneAutoLogin"
        // 移动认证 APP ID
        private const val API_ID = "YOUR_API_ID"

        // ── SDK 初始化状态机 ──
        enum class SdkState { IDLE, INITIALIZING, SDK_READY, PRE_LOGIN_IN_PROGRESS, READY, FAILED }

        /**
         * Transitions: IDLE to INITIALIZING to SDK_READY on init success or FAILED on failure;
         * SDK_READY to PRE_LOGIN_IN_PROGRESS to READY on success or back to SDK_READY on failure;
         * READY drops to SDK_READY when preLogin runs again. No shown path leaves FAILED.
         */
        internal val state = AtomicReference(SdkState.IDLE)
        /**
         * Set by login() while the SDK is not yet READY, and consumed once by onPreLoginSuccess
         * through compareAndSet, so a queued login runs at most once per success; a failed init or
         * preLogin consumes it with a failed onLoginResult.
         */
        internal val pendingLogin = AtomicBoolean(false)
        /**
         * Claimed with compareAndSet(false, true) before each doLogin, so at most one page request
         * runs at a time. It is cleared on every token result, on exceptions, on NO_ACTIVITY, on
         * user cancel and on dismiss.
         */
        internal val loginInProgress = AtomicBoolean(false)
    }

    /**
     * SDK init, preLogin, login, page close and auth-page view inflation are posted through this
     * handler, so they run on the main thread whatever thread the JS function ran on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @SuppressLint("InflateParams")
    private fun buildUIConfig(activity: Activity): UIConfigBuild {
        val relativeLayout = RelativeLayout(activity)
        // The detached RelativeLayout is passed only to supply layout params; attachToRoot is
        // false, so the view is handed to the builder unattached.
        val customView = LayoutInflater.from(activity).inflate(R.layout.oauth_root_view, relativeLayout, false)

        // 自定义业务标题栏返回按钮
        customView.findViewById<View>(R.id.cmcc_ouath_navi_return).setOnClickListener {
            // The in-page return button closes the SDK page and also reports USER_CANCELLED to JS.
            handleDismiss()
        }

        // 动态设置运营商标识文字
        val operatorTextView = customView.findViewById<TextView>(R.id.cmcc_ouath_state_text)
        val operatorType = RichAuth.getInstance().getOperatorType(activity)
        // The SDK returns a string code. "1" to "4" each select a carrier-specific label. Any
        // other value, including null, falls to the generic label.
        operatorTextView.text = when (operatorType) {
            "1" -> "手机认证服务由中国移动提供"
            "2" -> "手机认证服务由中国联通提供"
            "3" -> "手机认证服务由中国电信提供"
            "4" -> "手机认证服务由中国移动香港提供"
            else -> "手机认证服务由运营商提供"
        }

        val builder = UIConfigBuild.Builder()
        builder.setAuthContentView(customView)
        builder.setStatusBar(Color.TRANSPARENT, false)
        builder.setFitsSystemWindows(false)
        builder.setNumberColor(Color.WHITE)
        builder.setNumberSize(28, true)
        builder.setNumberOffsetX(0)
        builder.setNumberOffsetY(250)
        builder.setCheckBoxImgName("custom_check_image")
        builder.setUnCheckBoxImgName("custom_uncheck_image")
        builder.setLoginBtnBg(R.drawable.app_login_btn_bg)
        builder.setLoginBtnText("本机号码一键登录")
        builder.setLoginBtnTextSize(17)
        builder.setLoginBtnTextBold(true)
        builder.setLoginBtnWidth(300)
        builder.setLoginBtnHight(50)
        builder.setLoginBtnTextColor(Color.BLACK)
        builder.setLogBtnOffsetY_B(130)
        builder.setLogBtnMarginLeft(24)
        builder.setLogBtnMarginRight(24)
        builder.setProtocolSelected(true)
        builder.setUnCheckWay(AuthConstants.AUTHUNCHECKWAY_TOAST)
        builder.setProtocol("用户协议", "https://www.app.example/protocol/user")
        builder.setSecondProtocol("隐私政策", "https://www.app.example/protocol/privacy")
        builder.setPrivacyContentText("登录即同意&&默认&&并使用本机号码登录")
        builder.setPrivacyBookSymbol(true)
        builder.setPrivacyOffsetY(30)
        builder.setPrivacyOffsetY_B(35)
        builder.setPrivacyMarginLeft(24)
        builder.setPrivacyMarginRight(24)
        builder.setPrivacyTextSize(12)
        // The literals are ARGB Longs because 0xFF808080 exceeds Int.MAX_VALUE. toInt keeps the
        // low 32 bits, which gives the negative Int color with the same bits.
        builder.setPrivacyColor(0xFF808080.toInt(), 0xFFFFD100.toInt())
        builder.setIsGravityCenter(false)
        builder.setCheckBoxLocation(0)
        builder.setCheckBoxImageWidth(1)
        builder.setCheckBoxImageheight(1)
        builder.setAutoClosAuthPage(true)
        builder.setAppLanguageType(0)
        builder.setPrivacyNavReturnBackClauseLayoutResID(R.layout.title_layout)
        builder.setAuthPageActIn("in_activity", "out_activity")
        builder.setAuthPageActOut("in_activity", "out_activity")

        // 系统级返回（含侧滑返回手势）
        builder.setOnPressBackListener {
            emitLog("User pressed back / swiped back")
            emitUserCancelled()
        }

        return builder.build()
    }

    /**
     * Phase 2: Create UIConfig and trigger one-tap login
     */
    internal fun doLogin() {
        // Callers must already have set loginInProgress to true; every exit from this method
        // clears it again. The activity is read before the post, and that same instance is used
        // when the post runs.
        val activity = appContext.currentActivity
        if (activity == null) {
            loginInProgress.set(false)
            emitLog("doLogin: NO_ACTIVITY")
            // Without an activity no page can open, so JS gets a failed result at once instead of
            // waiting for an event that will never come.
            sendEvent("onLoginResult", mapOf(
                "success" to false,
                "errorCode" to "NO_ACTIVITY",
                "errorMessage" to "Current activity is null"
            ))
            return
        }

        emitLog("doLogin: calling RichAuth.login...")
        mainHandler.post {
            try {
                val uiConfig = buildUIConfig(activity)

                // Each token callback clears loginInProgress before emitting. A null token or
                // carrier is sent as an empty string, so a success event always carries string
                // fields.
                RichAuth.getInstance().login(activity, uiConfig, object : TokenCallback {
                    override fun onTokenFailureResult(error: String?) {
                        loginInProgress.set(false)
                        emitLog("doLogin: failure: $error")
                        sendEvent("onLoginResult", mapOf(
                            "success" to false,
                            "errorCode" to "LOGIN_FAILED",
                            "errorMessage" to (error ?: "Get token failed")
                        ))
                    }

                    override fun onTokenSuccessResult(token: String?, carrier: String?) {
                        loginInProgress.set(false)
                        emitLog("doLogin: success, carrier=$carrier")
                        sendEvent("onLoginResult", mapOf(
                            "success" to true,
                            "token" to (token ?: ""),
                            "carrier" to (carrier ?: "")
                        ))
                    }
                })
            } catch (e: Exception) {
                loginInProgress.set(false)
                emitLog("doLogin: exception: ${e.message}")
                sendEvent("onLoginResult", mapOf(
                    "success" to false,
                    "errorCode" to "LOGIN_ERROR",
                    "errorMessage" to (e.message ?: "Unknown error")
                ))
            }
        }
    }

    /**
     * Phase 2: Execute preLogin when state is SDK_READY
     */
    private fun doPreLogin() {
        // READY 状态下重新预取号时，先回退到 SDK_READY
        state.compareAndSet(SdkState.READY, SdkState.SDK_READY)
        // Two compareAndSet steps: the first lets a READY SDK run preLogin again, and the second
        // claims the run. Example: READY becomes SDK_READY, then PRE_LOGIN_IN_PROGRESS. From IDLE,
        // INITIALIZING, PRE_LOGIN_IN_PROGRESS or FAILED the call is skipped, so racing calls start
        // at most one preLogin.
        if (!state.compareAndSet(SdkState.SDK_READY, SdkState.PRE_LOGIN_IN_PROGRESS)) {
            emitLog("doPreLogin: current state ${state.get()}, skip")
            return
        }
        val activity = appContext.currentActivity
        if (activity == null) {
            // Returning to SDK_READY lets a later login or preLogin retry. failPendingLogin ends
            // any queued login with the same error.
            state.set(SdkState.SDK_READY)
            emitLog("doPreLogin: NO_ACTIVITY")
            sendEvent("onPreLoginResult", mapOf(
                "success" to false,
                "errorCode" to "NO_ACTIVITY",
                "errorMessage" to "Current activity is null"
            ))
            failPendingLogin("NO_ACTIVITY", "Current activity is null")
            return
        }

        // 清除缓存的取号凭证
        try { RichAuth.getInstance().delscrip(activity) } catch (_: Exception) {}

        emitLog("doPreLogin: cache cleared, calling RichAuth.preLogin...")
        mainHandler.post {
            try {
                RichAuth.getInstance().setDebugMode(false)
                RichAuth.getInstance().setOverTime(8000)
                RichAuth.getInstance().preLogin(activity, object : PreLoginCallback {
                    override fun onPreLoginFailure(errorMsg: String?) {
                        // Failure returns to SDK_READY, not FAILED, so preLogin failures stay
                        // retryable while init failures do not.
                        state.set(SdkState.SDK_READY)
                        emitLog("doPreLogin: failure: $errorMsg")
                        sendEvent("onPreLoginResult", mapOf(
                            "success" to false,
                            "errorCode" to "PRELOGIN_FAILED",
                            "errorMessage" to (errorMsg ?: "PreLogin failed")
                        ))
                        failPendingLogin("PRELOGIN_FAILED", errorMsg ?: "PreLogin failed")
                    }

                    override fun onPreLoginSuccess() {
                        // READY is set before the queued-login check, so a login arriving now
                        // takes the READY branch directly instead of queuing.
                        state.set(SdkState.READY)
                        emitLog("doPreLogin: success")
                        sendEvent("onPreLoginResult", mapOf("success" to true))
                        // 如果有 pending 的 login 请求，自动执行
                        if (pendingLogin.compareAndSet(true, false) && loginInProgress.compareAndSet(false, true)) {
                            emitLog("doPreLogin: executing pending login")
                            doLogin()
                        }
                    }
                })
            } catch (e: Exception) {
                // This catches synchronous throws from setDebugMode, setOverTime or preLogin, and
                // treats them like a preLogin failure.
                state.set(SdkState.SDK_READY)
                emitLog("doPreLogin: exception: ${e.message}")
                sendEvent("onPreLoginResult", mapOf(
                    "success" to false,
                    "errorCode" to "PRELOGIN_ERROR",
                    "errorMessage" to (e.message ?: "Unknown error")
                ))
                failPendingLogin("PRELOGIN_ERROR", e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Forward native logs to JS console.
     */
    internal fun emitLog(message: String) {
        // Every log goes to logcat first. An exception from sendEvent is swallowed, so a log call
        // cannot throw into the state handling around it.
        Log.d(TAG, message)
        try {
            sendEvent("onNativeLog", mapOf("message" to "[Native:PhoneAutoLogin] $message"))
        } catch (_: Exception) { }
    }

    /**
     * A queued login ends with the failure that stopped it: JS gets its onLoginResult, and a later
     * preLogin does not start it.
     */
    private fun failPendingLogin(errorCode: String, errorMessage: String) {
        // compareAndSet sends the failure at most once. If no login was queued, nothing is sent,
        // and a direct preLogin failure produces only onPreLoginResult.
        if (pendingLogin.compareAndSet(true, false)) {
            sendEvent("onLoginResult", mapOf(
                "success" to false,
                "errorCode" to errorCode,
                "errorMessage" to errorMessage
            ))
        }
    }

    /**
     * Shared by the page's return button (through handleDismiss) and the system back listener;
     * both end the login as cancelled.
     */
    private fun emitUserCancelled() {
        loginInProgress.set(false)
        sendEvent("onLoginResult", mapOf(
            "success" to false,
            "errorCode" to "USER_CANCELLED",
            "errorMessage" to "User dismissed login page"
        ))
    }

    /**
     * 获取可用的 Application
     */
    private fun getApplication(): Application? {
        // Prefers the current activity's Application. Otherwise it uses the react context when it
        // is itself an Application, else its applicationContext cast to Application. It returns
        // null when neither is available.
        val activity = appContext.currentActivity
        if (activity != null) return activity.application
        val reactCtx = appContext.reactContext
        if (reactCtx is Application) return reactCtx
        return reactCtx?.applicationContext as? Application
    }

    /**
     * 统一关闭一键登录页面的入口。
     */
    private fun handleDismiss() {
        // Close errors are ignored so that JS always receives the cancel event.
        try { RichAuth.getInstance().closeOauthPage() } catch (_: Exception) {}
        emitUserCancelled()
    }

    /**
     * Phase 1: Async init using application context.
     * 结果通过 onInitResult 事件回传。
     */
    private fun initSdk() {
        // compareAndSet from IDLE means only one init runs, even when init, login and preLogin
        // race. Any other state skips.
        if (!state.compareAndSet(SdkState.IDLE, SdkState.INITIALIZING)) {
            emitLog("initSdk: already in state ${state.get()}, skip")
            return
        }

        val app = getApplication()
        if (app == null) {
            // Falling back to IDLE lets a later call try again. This path sends no onInitResult,
            // and a pendingLogin already set stays set.
            state.set(SdkState.IDLE)
            emitLog("initSdk: no Application context available yet")
            return
        }

        emitLog("initSdk: calling RichAuth.init...")

        // 确保 RichAuth.init 在 UI 线程调用
        mainHandler.post {
            try {
                RichAuth.getInstance().init(app, API_ID, object : InitCallback {
                    override fun onInitSuccess() {
                        // preLogin is chained only when a login is queued. With no queued login,
                        // JS must call preLogin itself before isReady can turn true.
                        state.set(SdkState.SDK_READY)
                        emitLog("initSdk: success")
                        sendEvent("onInitResult", mapOf("success" to true))
                        // 有排队的 login 时继续预取号，预取号成功后执行该 login
                        if (pendingLogin.get()) {
                            doPreLogin()
                        }
                    }

                    override fun onInitFailure(errorMsg: String?) {
                        // FAILED is terminal here: init and preLogin skip it, and login answers
                        // SDK_NOT_READY.
                        state.set(SdkState.FAILED)
                        emitLog("initSdk: failed: $errorMsg")
                        sendEvent("onInitResult", mapOf(
                            "success" to false,
                            "errorCode" to "INIT_FAILED",
                            "errorMessage" to (errorMsg ?: "SDK init failed")
                        ))
                        failPendingLogin("INIT_FAILED", errorMsg ?: "SDK init failed")
                    }
                })
            } catch (e: Exception) {
                state.set(SdkState.FAILED)
                emitLog("initSdk: exception: ${e.message}")
                sendEvent("onInitResult", mapOf(
                    "success" to false,
                    "errorCode" to "INIT_ERROR",
                    "errorMessage" to (e.message ?: "Unknown error")
                ))
                failPendingLogin("INIT_ERROR", e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Declares the JS name, the four events and the functions. OnCreate only logs; the SDK starts
     * on the first init, login or preLogin call.
     */
    override fun definition() = ModuleDefinition {
        Name("PhoneAutoLoginModule")

        // 日志和回调事件
        Events("onNativeLog", "onInitResult", "onPreLoginResult", "onLoginResult")

        // 模块生命周期：只注册，不主动初始化（等 JS 调用 init() 再初始化）
        OnCreate {
            Log.d(TAG, "===== PhoneAutoLoginModule OnCreate (lazy init, waiting for JS call) =====")
        }

        // Phase 1: JS calls init() → triggers initSdk() lazily
        Function("init") {
            emitLog("init called from JS, state=${state.get()}")
            // initSdk repeats this check atomically, so a race between two calls still starts only
            // one init.
            if (state.get() == SdkState.IDLE) {
                initSdk()
            } else {
                emitLog("init: already in state ${state.get()}, skip")
            }
        }

        // Phase 2: JS calls login() → auto-initializes SDK if needed
        Function("login") { config: Map<String, Any?>? ->
            emitLog("login called from JS, state=${state.get()}, loginInProgress=${loginInProgress.get()}")
            // Each state gets its own action: READY opens the page, busy states queue the login,
            // SDK_READY queues and reruns preLogin, FAILED fails at once, and IDLE queues and
            // starts init.
            when (state.get()) {
                SdkState.READY -> {
                    // A second login while a page is open is only logged. No event is sent for it,
                    // so JS still waits for the first result.
                    if (loginInProgress.compareAndSet(false, true)) {
                        doLogin()
                    } else {
                        emitLog("login: already in progress, ignore duplicate call")
                    }
                }
                // The login is only queued here; it starts when a preLogin reports success (a
                // successful init goes on to that preLogin).
                SdkState.INITIALIZING, SdkState.PRE_LOGIN_IN_PROGRESS -> {
                    pendingLogin.set(true)
                    emitLog("login: queued, waiting for preLogin to complete")
                }
                SdkState.SDK_READY -> {
                    // SDK 初始化完成但 preLogin 还没跑或已失败
                    pendingLogin.set(true)
                    emitLog("login: preLogin not ready, retrying preLogin then will login")
                    // If this preLogin fails, failPendingLogin turns the queued login into a
                    // failed onLoginResult.
                    doPreLogin()
                }
                SdkState.FAILED -> {
                    // SDK 初始化失败，不盲目重试，告诉 JS 降级
                    emitLog("login: SDK in FAILED state, cannot proceed")
                    sendEvent("onLoginResult", mapOf(
                        "success" to false,
                        "errorCode" to "SDK_NOT_READY",
                        "errorMessage" to "SDK initialization failed, please try other login methods"
                    ))
                }
                SdkState.IDLE -> {
                    // SDK 还没初始化，立即启动并排队
                    pendingLogin.set(true)
                    emitLog("login: SDK not started, initiating now")
                    // On success, init sees the queued login and chains preLogin, whose success
                    // then starts doLogin.
                    initSdk()
                }
            }
        }

        // Phase 2 (manual): JS can trigger preLogin directly
        Function("preLogin") {
            emitLog("preLogin called from JS, state=${state.get()}")
            when (state.get()) {
                // From READY this reruns preLogin, so isReady reports false until the new run
                // succeeds.
                SdkState.READY, SdkState.SDK_READY -> doPreLogin()
                SdkState.IDLE -> initSdk()
                else -> emitLog("preLogin: state ${state.get()} does not allow manual preLogin")
            }
        }

        // SDK availability check
        Function("isReady") {
            // True only after a successful preLogin, until the next preLogin starts.
            state.get() == SdkState.READY
        }

        // 获取运营商类型
        Function("getSimInfo") {
            emitLog("getSimInfo called")
            val activity = appContext.currentActivity
            if (activity == null) {
                emitLog("getSimInfo: NO_ACTIVITY")
                mapOf("networkType" to "unknown", "carrier" to "unknown")
            } else {
                try {
                    // A null operator code becomes "0" and maps to unknown. networkType is always
                    // "unknown", and any exception reports unknown for both fields.
                    val operatorType = RichAuth.getInstance().getOperatorType(activity) ?: "0"
                    val carrier = when (operatorType) {
                        "1" -> "mobile"
                        "2" -> "unicom"
                        "3" -> "telecom"
                        "4" -> "mobile_hk"
                        else -> "unknown"
                    }
                    mapOf("networkType" to "unknown", "carrier" to carrier)
                } catch (e: Exception) {
                    emitLog("getSimInfo exception: ${e.message}")
                    mapOf("networkType" to "unknown", "carrier" to "unknown")
                }
            }
        }

        // 程序化关闭一键登录页面
        Function("dismiss") {
            // This closes the page without sending onLoginResult, unlike handleDismiss; it clears
            // loginInProgress so that a later login opens a page again.
            loginInProgress.set(false)
            // The close is posted to the main thread, and its exceptions are ignored.
            mainHandler.post {
                try { RichAuth.getInstance().closeOauthPage() } catch (_: Exception) {}
            }
        }

    }
}
