package expo.modules.splashcache

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.FutureTask

class ExpoSplashCacheModule : Module() {
  /**
   * Uses the application context so file paths do not depend on an activity. Throws while the
   * React context is absent.
   */
  private fun appContextOrThrow(): Context =
    appContext.reactContext?.applicationContext ?: throw Exception("Context is not available")

  /**
   * AsyncFunction bodies run on a worker thread, but only the UI thread may touch the window: runs
   * the block on the activity's UI thread (at once when there is no activity) and waits for it.
   */
  private fun <T> onUiThread(activity: Activity?, block: () -> T): T {
    if (activity == null) return block()
    val task = FutureTask { block() }
    activity.runOnUiThread(task)
    return task.get()
  }

  override fun definition() = ModuleDefinition {
    Name("ExpoSplashCache")

    AsyncFunction("cacheSplashFromUrl") { url: String ->
      SplashCacheStorage.downloadAndCache(appContextOrThrow(), url)
    }

    AsyncFunction("getCachedSplashUri") {
      SplashCacheStorage.getCachedUri(appContextOrThrow())
    }

    AsyncFunction("clearCachedSplash") {
      // The activity may be null. The file is still deleted and only the window reset is skipped.
      val activity = appContext.currentActivity
      val context = appContextOrThrow()
      onUiThread(activity) { SplashCacheStorage.clearCache(context, activity) }
      null
    }

    AsyncFunction("applyCachedSplashIfPresent") {
      // With no current activity there is no window to paint, so this reports false instead of
      // throwing.
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      onUiThread(activity) { SplashCacheStorage.applyToActivityWindow(activity) }
    }

    AsyncFunction("clearNativeSplashOverlay") {
      val activity = appContext.currentActivity
      if (activity != null) {
        onUiThread(activity) { SplashCacheStorage.clearActivityWindowOverlay(activity) }
      }
      null
    }
  }
}
