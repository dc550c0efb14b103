/*
 * Drives AliArtcVideoView through the module host and checks what it registers in the engine's
 * remoteViews map, keyed "uid/track". setUp initializes the module first so the engine exists
 * before any view binds, and tearDown destroys the module and then the host. Each test follows one
 * view as its props change, reading the binding map after each step.
 */
package expo.modules.aliartc

import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import app.main.startHost
import com.alivc.rtc.AliRtcEngine
import expo.modules.kotlin.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AliArtcVideoViewTest {
  private val module = "ExpoAliArtcModule"
  private lateinit var host: ModuleHost

  @Before
  fun setUp() {
    host = startHost()
    host.call(module, "initialize", null)
  }

  @After
  fun tearDown() {
    host.call(module, "destroy")
    host.destroy()
  }

  /**
   * Reads the map on each call rather than holding it, and fails with a null error if no engine
   * was initialized.
   */
  private fun bindings() = ExpoAliArtcModule.engineInstance!!.remoteViews

  @Test
  fun createdViewIsLaidOutInTheWindowAndBindsRemoteUser() {
    // the host mounts the view in the activity's window at its size, as React Native does
    val view = host.createView(module, "AliArtcVideoView", mapOf("uid" to "user2", "renderMode" to "fill", "mirror" to true))
    assertTrue(view.isAttachedToWindow)
    assertEquals(host.currentActivity!!.findViewById<View>(android.R.id.content).width, view.width)

    // The key joins the uid prop with the camera track, which is used when no trackType prop is
    // given.
    val canvas = bindings()["user2/AliRtcVideoTrackCamera"]!!
    assertTrue(canvas.view is TextureView)
    assertEquals(AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill, canvas.renderMode)
    assertEquals(AliRtcEngine.AliRtcRenderMirrorMode.AliRtcRenderMirrorModeAllEnabled, canvas.mirrorMode)
    // Binding with a uid also sends a first-frame event, whose source is the view rather than the
    // module.
    assertTrue(host.events.any { it.source == "AliArtcVideoView" && it.name == "onFirstFrameRendered" })
  }

  @Test
  fun trackTypeRebindsAndNullOrEmptyUidOrDetachUnbinds() {
    val view = host.createView(module, "AliArtcVideoView", mapOf("uid" to "user2"))
    host.setProps(module, view, mapOf("trackType" to "screen"))
    assertEquals(setOf("user2/AliRtcVideoTrackScreen"), bindings().keys)
    // With no renderMode prop the binding uses clip mode.
    assertEquals(AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeClip, bindings().values.single().renderMode)

    // A null uid removes the binding while trackType stays screen, so the later user3 key keeps
    // the screen track.
    host.setProps(module, view, mapOf("uid" to null))
    assertTrue(bindings().isEmpty())

    host.setProps(module, view, mapOf("uid" to "user3"))
    assertEquals(setOf("user3/AliRtcVideoTrackScreen"), bindings().keys)
    // an empty uid stays unbound when a later prop change rebinds
    host.setProps(module, view, mapOf("uid" to ""))
    host.setProps(module, view, mapOf("mirror" to true))
    assertTrue(bindings().isEmpty())

    host.setProps(module, view, mapOf("uid" to "user3"))
    (view.parent as ViewGroup).removeView(view)
    // Detaching from the parent is enough to unbind; no prop change follows the removal.
    assertTrue(bindings().isEmpty())
  }
}
