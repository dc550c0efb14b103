/*
 * Checks LinkSpan, the clickable span for a protocol link. A click must pass the span's label and
 * url to the configured link listener and show the WebAuthDialog it was given. Drawing must take
 * the link colour from the current theme and turn underlining off.
 */
package app.auth

import android.app.Activity
import android.graphics.Color
import android.text.TextPaint
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkSpanTest {
  @Test
  fun clickRunsLinkActionAndShowsDialogAndDrawsThemeColour() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val helper = ThemeHelper.getInstance(activity)
    val clicked = mutableListOf<String>()
    helper.config.linkClickListener = ProtocolPageConfig.LinkClickListener { label, url -> clicked += "$label $url" }
    val url = "https://www.app.example/protocol/privacy"
    val dialog = WebAuthDialog(activity, 0, "隐私政策", url)
    val span = LinkSpan(activity, helper.config, "隐私政策", url, dialog)

    span.onClick(View(activity))
    assertEquals(listOf("隐私政策 $url"), clicked)
    assertTrue(dialog.isShowing)

    // The colour changes after the span is built, so updateDrawState must read the theme at draw
    // time rather than a copy taken at construction.
    helper.theme.linkColor = Color.MAGENTA
    val paint = TextPaint()
    span.updateDrawState(paint)
    assertEquals(Color.MAGENTA, paint.color)
    assertFalse(paint.isUnderlineText)
  }
}
