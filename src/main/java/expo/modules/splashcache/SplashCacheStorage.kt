/*
 * Keeps one splash image in the app's cache directory and shows it as the activity window
 * background. A download is checked for a 2xx status, decoded as a bitmap, re-encoded as PNG into
 * a side file and then renamed over the cache file. Every method works from the same path given by
 * getCacheFile. Clearing deletes that file and resets the window background.
 */
package expo.modules.splashcache

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.Gravity
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

object SplashCacheStorage {
  private const val TAG = "ExpoSplashCache"
  private const val CACHE_FILE_NAME = "splash_campaign_cached.png"

  fun getCacheFile(context: Context): File = File(context.cacheDir, CACHE_FILE_NAME)

  fun getCachedUri(context: Context): String? {
    val file = getCacheFile(context)
    // A zero-length file counts as no cache, so callers get null rather than a URI to an empty
    // image.
    return if (file.exists() && file.length() > 0) Uri.fromFile(file).toString() else null
  }

  /**
   * Matches any activity whose class name relative to the package contains the substring, such as
   * "ui.MainActivity".
   */
  fun shouldApplyOnActivity(activity: Activity): Boolean =
    activity.localClassName.contains("MainActivity")

  /**
   * Blocking call that replaces the single cache file. A malformed URL throws before the try;
   * later failures are logged and return null.
   */
  fun downloadAndCache(context: Context, imageUrl: String): String? {
    val connection = URL(imageUrl).openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 20_000
    connection.instanceFollowRedirects = true
    connection.requestMethod = "GET"
    return try {
      connection.connect()

      // A 404 or 500 logs a warning and returns null, and the finally block still disconnects.
      if (connection.responseCode !in 200..299) {
        Log.w(TAG, "download failed: HTTP ${connection.responseCode}")
        return null
      }

      val bytes = connection.inputStream.use { it.readBytes() }
      if (bytes.isEmpty()) return null
      // Bytes that do not decode as an image return null before anything is written, so the old
      // splash stays.
      val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
      val destination = getCacheFile(context)
      // Written beside the cache file and moved over it once complete, so a failed write leaves
      // the previous splash in place.
      val partial = File(context.cacheDir, "$CACHE_FILE_NAME.part")
      FileOutputStream(partial).use { output ->
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
          return null
        }
      }
      bitmap.recycle()
      if (!partial.renameTo(destination)) return null

      getCachedUri(context)
    } catch (e: Exception) {
      Log.w(TAG, "download failed", e)
      null
    } finally {
      connection.disconnect()
    }
  }

  fun applyToActivityWindow(activity: Activity): Boolean {
    val file = getCacheFile(activity)
    // Same emptiness rule as getCachedUri, so both agree on whether a splash exists.
    if (!file.exists() || file.length() == 0L) return false
    val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return false
    val drawable = BitmapDrawable(activity.resources, bitmap).apply {
      setAntiAlias(true)
      isFilterBitmap = true
      // FILL stretches the bitmap to the whole window, ignoring its aspect ratio.
      gravity = Gravity.FILL
    }
    activity.window.setBackgroundDrawable(drawable)
    return true
  }

  fun clearActivityWindowOverlay(activity: Activity) {
    // getIdentifier returns 0 when the app defines no such colour, which selects the black
    // fallback.
    val backgroundRes = activity.resources.getIdentifier(
      "splashscreen_background",
      "color",
      activity.packageName,
    )
    if (backgroundRes != 0) {
      activity.window.setBackgroundDrawableResource(backgroundRes)
    } else {
      activity.window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
    }
  }

  fun clearCache(context: Context, activity: Activity?) {
    val file = getCacheFile(context)
    if (file.exists()) {
      file.delete()
    }
    activity?.let { clearActivityWindowOverlay(it) }
  }
}
