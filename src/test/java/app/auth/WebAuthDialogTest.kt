/*
 * Shows WebAuthDialog on a real activity and checks its title bar in two forms. One is the
 * built-in bar, used when no title layout is configured. The other is a layout given by the
 * config, whose back view is found by its id name. The config belongs to the ThemeHelper
 * singleton, so setUp resets both fields before each test.
 */
package app.auth

import android.app.Activity
import android.view.View
import app.main.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebAuthDialogTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val config = ThemeHelper.getInstance(activity).config
  private val url = "https://www.app.example/protocol/user"

  @Before
  fun setUp() {
    config.titleLayoutId = -1
    config.backViewName = null
  }

  @Test
  fun builtInBarShowsDefaultTitleAndBackDismisses() {
    val dialog = WebAuthDialog(activity, 0, null, url)
    dialog.show()
    // show() loads the url into the WebView, which sits second in the container, after the bar.
    assertEquals(url, shadowOf(dialog.webView).lastLoadedUrl)
    assertSame(dialog.webView, dialog.container.getChildAt(1))
    // The built-in bar and its back button are looked up by the fixed view ids 0x111111 and
    // 0x222222.
    val bar = dialog.container.findViewById<View>(0x111111)
    val titles = ArrayList<View>()
    // With a null title, the bar shows the default title picked by config.titleIndex, and exactly
    // once.
    bar.findViewsWithText(titles, AuthConstants.TITLES[config.titleIndex], View.FIND_VIEWS_WITH_TEXT)
    assertEquals(1, titles.size)
    bar.findViewById<View>(0x222222).performClick()
    assertFalse(dialog.isShowing)
  }

  @Test
  fun customTitleBackStepsBackThenDismisses() {
    config.titleLayoutId = R.layout.title_layout
    config.backViewName = "title_back"
    val dialog = WebAuthDialog(activity, 0, "用户协议", url)
    dialog.show()
    val back = dialog.container.getChildAt(0).findViewById<View>(R.id.title_back)
    // While the page can go back, the back view steps the WebView back once and keeps the dialog
    // open. Once it cannot, the same click dismisses the dialog.
    shadowOf(dialog.webView).setCanGoBack(true)
    back.performClick()
    assertEquals(1, shadowOf(dialog.webView).goBackInvocations)
    assertTrue(dialog.isShowing)
    shadowOf(dialog.webView).setCanGoBack(false)
    back.performClick()
    assertFalse(dialog.isShowing)
  }
}
