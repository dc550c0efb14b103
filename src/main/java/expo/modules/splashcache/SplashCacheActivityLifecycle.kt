package expo.modules.splashcache

import android.app.Activity
import android.os.Bundle
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Applies the cached startup splash bitmap when MainActivity is created.
 */
class SplashCacheActivityLifecycle : ReactActivityLifecycleListener {
  /**
   * Only matching activities get the cached bitmap. A missing or empty cache file leaves the
   * window unchanged.
   */
  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    if (SplashCacheStorage.shouldApplyOnActivity(activity)) {
      SplashCacheStorage.applyToActivityWindow(activity)
    }
  }
}
