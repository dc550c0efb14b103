package expo.modules.splashcache

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoSplashCacheModule : Module() {
  /**
   * Uses the application context so file paths do not depend on an activity. Throws while the
   * React context is absent.
   */
  private fun appContextOrThrow(): Context =
    appContext.reactContext?.applicationContext ?: throw Exception("Context is not available")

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
      SplashCacheStorage.clearCache(appContextOrThrow(), activity)
      null
    }

    AsyncFunction("applyCachedSplashIfPresent") {
      // With no current activity there is no window to paint, so this reports false instead of
      // throwing.
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      SplashCacheStorage.applyToActivityWindow(activity)
    }

    AsyncFunction("clearNativeSplashOverlay") {
      val activity = appContext.currentActivity
      if (activity != null) {
        SplashCacheStorage.clearActivityWindowOverlay(activity)
      }
      null
    }
  }
}
