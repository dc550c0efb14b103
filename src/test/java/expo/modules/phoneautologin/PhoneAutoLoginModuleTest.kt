/*
 * Tests the phone one-click login module through init, preLogin and login, with the SIM operator
 * set on the shadow TelephonyManager and the login page read from Robolectric's shown dialogs. The
 * state, pending-login and in-progress flags live in the companion as atomics, so setUp resets all
 * three before starting a host. Each call idles the main looper at once, so results posted back by
 * the flow are sent before the test reads events. A login made from IDLE runs init and preLogin
 * itself and opens its page only if the preLogin succeeds.
 */
package expo.modules.phoneautologin

import android.app.Dialog
import android.telephony.TelephonyManager
import android.text.Spanned
import android.view.View
import android.widget.TextView
import app.auth.LinkSpan
import app.auth.WebAuthDialog
import app.main.startHost
import expo.modules.kotlin.ModuleHost
import expo.modules.phoneautologin.PhoneAutoLoginModule.Companion.SdkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PhoneAutoLoginModuleTest {
  private lateinit var host: ModuleHost

  @Before
  fun setUp() {
    // The state machine lives in the companion, so each test starts it from IDLE.
    PhoneAutoLoginModule.state.set(SdkState.IDLE)
    // No login is queued or in progress at the start of a test.
    PhoneAutoLoginModule.pendingLogin.set(false)
    PhoneAutoLoginModule.loginInProgress.set(false)
    host = startHost()
  }

  /**
   * The operator code decides the carrier the module reports, and an empty code makes preLogin
   * fail.
   */
  private fun simOperator(operator: String) =
    shadowOf(host.currentActivity!!.getSystemService(TelephonyManager::class.java)).setSimOperator(operator)

  /**
   * idleFor(0) runs the tasks already posted to the main looper, including the result events.
   */
  private fun call(function: String, vararg args: Any?) =
    host.call("PhoneAutoLoginModule", function, *args).also { host.idleFor(0) }.value

  private fun results(name: String) = host.events.filter { it.name == name }.map { it.body!! }

  /**
   * The newest dialog shown, which is the login page once login has run.
   */
  private fun page(): Dialog = ShadowDialog.getLatestDialog()

  /**
   * Leaves the module ready, so a login opens its page directly.
   */
  private fun ready() {
    simOperator("46001")
    call("init")
    call("preLogin")
  }

  @Test
  fun initPreLoginAndLoginGiveToken() {
    simOperator("46001")
    call("init")
    assertEquals(listOf(mapOf("success" to true)), results("onInitResult"))
    // init alone does not make the module ready; only a successful preLogin does.
    assertEquals(false, call("isReady"))
    call("preLogin")
    assertEquals(listOf(mapOf("success" to true)), results("onPreLoginResult"))
    assertEquals(true, call("isReady"))

    call("login", null)
    assertTrue(page().isShowing)
    // The carrier text on the page follows the operator set above.
    assertEquals("手机认证服务由中国联通提供", page().findViewById<TextView>(R.id.cmcc_ouath_state_text).text.toString())
    val buttons = ArrayList<View>()
    page().window!!.decorView.findViewsWithText(buttons, "本机号码一键登录", View.FIND_VIEWS_WITH_TEXT)
    // Exactly one view carries the login button text, and clicking it finishes the login.
    buttons.single().performClick()
    host.idleFor(0)
    val result = results("onLoginResult").single()
    assertEquals(true, result["success"])
    // The carrier comes back as a code string, here "2" for this operator.
    assertEquals("2", result["carrier"])
    assertTrue((result["token"] as String).isNotEmpty())
    // A successful login closes its page.
    assertFalse(page().isShowing)
  }

  @Test
  fun returnButtonAndSystemBackCancel() {
    ready()
    call("login", null)
    page().findViewById<View>(R.id.cmcc_ouath_navi_return).performClick()
    host.idleFor(0)
    assertFalse(page().isShowing)
    call("login", null)
    page().onBackPressed()
    host.idleFor(0)
    assertFalse(page().isShowing)
    // Each way of leaving the page sends one result with USER_CANCELLED.
    assertEquals(listOf("USER_CANCELLED", "USER_CANCELLED"), results("onLoginResult").map { it["errorCode"] })
  }

  @Test
  fun loginWhileIdleInitializesPreLogsInAndOpensThePage() {
    simOperator("46000")
    call("login", null)
    assertEquals(listOf(mapOf("success" to true)), results("onInitResult"))
    assertEquals(listOf(mapOf("success" to true)), results("onPreLoginResult"))
    // The queued login ran once the preLogin succeeded, and a login while its page shows is dropped.
    assertTrue(page().isShowing)
    call("login", null)
    // The second login is dropped while the first page shows, so no second dialog appears.
    assertEquals(1, ShadowDialog.getShownDialogs().size)
  }

  @Test
  fun dismissClosesThePageAndLetsLoginOpenAnother() {
    ready()
    call("login", null)
    val first = page()
    call("dismiss")
    assertFalse(first.isShowing)
    call("login", null)
    // After dismiss, the next login builds a new dialog rather than showing the old one again.
    assertNotSame(first, page())
    assertTrue(page().isShowing)
  }

  @Test
  fun protocolNameOpensProtocolPageWithTitleBar() {
    ready()
    call("login", null)
    val lines = ArrayList<View>()
    page().window!!.decorView.findViewsWithText(lines, "并使用本机号码登录", View.FIND_VIEWS_WITH_TEXT)
    val line = lines.single() as TextView
    assertEquals("登录即同意用户协议默认隐私政策并使用本机号码登录", line.text.toString())
    // The agreement line is one TextView, and its two protocol names are LinkSpan ranges in the
    // order they appear.
    val links = (line.text as Spanned).getSpans(0, line.text.length, LinkSpan::class.java)
    assertEquals(listOf("用户协议", "隐私政策"), links.map { it.label })

    // Clicking the second link opens a WebAuthDialog over the login page, loading that protocol's
    // address.
    links[1].onClick(line)
    val protocolPage = ShadowDialog.getLatestDialog() as WebAuthDialog
    assertTrue(protocolPage.isShowing)
    assertEquals("https://www.app.example/protocol/privacy", shadowOf(protocolPage.webView).lastLoadedUrl)
    // The title bar's back button closes only the protocol page.
    protocolPage.findViewById<View>(R.id.title_back).performClick()
    assertFalse(protocolPage.isShowing)
  }

  @Test
  fun simInfoAndPreLoginWithoutOperator() {
    simOperator("46003")
    assertEquals("telecom", (call("getSimInfo") as Map<*, *>)["carrier"])
    val activity = host.currentActivity
    // With no current activity, getSimInfo answers unknown for both fields.
    host.currentActivity = null
    assertEquals(mapOf("networkType" to "unknown", "carrier" to "unknown"), call("getSimInfo"))
    host.currentActivity = activity

    simOperator("")
    call("init")
    call("preLogin")
    // An empty operator fails preLogin with PRELOGIN_FAILED and leaves the module not ready.
    assertEquals("PRELOGIN_FAILED", results("onPreLoginResult").single()["errorCode"])
    assertEquals(false, call("isReady"))
  }

  @Test
  fun queuedLoginEndsWhenItsPreLoginFails() {
    simOperator("")
    call("login", null)
    // The login queued from IDLE ends with its own result when its preLogin fails.
    assertEquals("PRELOGIN_FAILED", results("onLoginResult").single()["errorCode"])
    // a later successful preLogin does not start the failed login
    simOperator("46001")
    call("preLogin")
    assertEquals(true, call("isReady"))
    assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    // The ready state after this preLogin opens no page, and no second login result is sent.
    assertEquals(1, results("onLoginResult").size)
  }
}
