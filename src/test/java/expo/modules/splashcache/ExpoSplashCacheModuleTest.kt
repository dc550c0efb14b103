/*
 * Tests the splash cache module, which downloads an image from a URL to a local file and sets it
 * as the activity window's background. A local NanoHTTPD server returns a small PNG at one path
 * and 404 for any other, so the tests cover both a stored and a missing image. Each test caches
 * the image, then checks the window background, the file on disk and the URI the module reports.
 * The last test creates MainActivity after caching to show that a new activity picks up the splash
 * without any module call.
 */
package expo.modules.splashcache

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import app.main.MainActivity
import app.main.startHost
import expo.modules.kotlin.ModuleHost
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class ExpoSplashCacheModuleTest {
  /**
   * A 4 by 4 red bitmap encoded as PNG, so the served image decodes.
   */
  private val png = ByteArrayOutputStream().also {
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
      .compress(Bitmap.CompressFormat.PNG, 100, it)
  }.toByteArray()
  private val server = object : NanoHTTPD("127.0.0.1", 0) {
    override fun serve(session: IHTTPSession): Response =
      if (session.uri == "/splash.png") {
        newFixedLengthResponse(Response.Status.OK, "image/png", ByteArrayInputStream(png), png.size.toLong())
      } else {
        newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "none")
      }
  }
  private lateinit var host: ModuleHost

  @Before
  fun setUp() {
    // Server threads run as daemons with a 5 s socket read timeout.
    server.start(5_000, true)
    host = startHost()
  }

  @After
  fun tearDown() {
    host.destroy()
    server.stop()
  }

  private fun call(function: String, vararg args: Any?): Any? =
    host.call("ExpoSplashCache", function, *args).also { assertTrue(it.toString(), it.settled && !it.rejected) }.value

  /**
   * The result is a file URI string, which the tests turn back into a File.
   */
  private fun cacheSplash() = call("cacheSplashFromUrl", "http://127.0.0.1:${server.listeningPort}/splash.png") as String

  private fun background() = host.currentActivity!!.window.decorView.background

  @Test
  fun cacheSplashFromUrlStoresTheImage() {
    assertNull(call("getCachedSplashUri"))
    val uri = cacheSplash()
    assertTrue(File(URI(uri)).length() > 0)
    assertEquals(uri, call("getCachedSplashUri"))
    // A URL that answers 404 resolves to null instead of rejecting.
    assertNull(call("cacheSplashFromUrl", "http://127.0.0.1:${server.listeningPort}/missing.png"))
  }

  @Test
  fun applyAndClearTheWindowSplash() {
    // Nothing is cached yet, so nothing is applied.
    assertEquals(false, call("applyCachedSplashIfPresent"))
    val file = File(URI(cacheSplash()))
    assertEquals(true, call("applyCachedSplashIfPresent"))
    // Applying sets the cached image as the window's background.
    assertTrue(background() is BitmapDrawable)

    call("clearNativeSplashOverlay")
    // the app's splashscreen_background colour, not the black left without one
    assertEquals(0xFFF5F5F5.toInt(), (background() as ColorDrawable).color)
    // Clearing the overlay keeps the cached file.
    assertTrue(file.exists())

    call("applyCachedSplashIfPresent")
    // clearCachedSplash removes the applied background and deletes the file, and afterwards no URI
    // is reported.
    call("clearCachedSplash")
    assertFalse(background() is BitmapDrawable)
    assertFalse(file.exists())
    assertNull(call("getCachedSplashUri"))
  }

  @Test
  fun mainActivityCreatedWithCachedSplashGetsIt() {
    cacheSplash()
    // setup() runs the activity through create, start and resume, and during those steps it
    // applies the cached splash.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(activity.window.decorView.background is BitmapDrawable)
  }
}
