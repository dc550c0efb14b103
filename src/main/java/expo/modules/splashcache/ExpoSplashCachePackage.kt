/*
 * Returns a fresh SplashCacheActivityLifecycle on every call, as a one-item list; activityContext
 * is not passed on.
 */
package expo.modules.splashcache

import android.content.Context
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/** Hands the host the listener that applies the cached splash when MainActivity is created. */
class ExpoSplashCachePackage : Package {
  override fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
    listOf(SplashCacheActivityLifecycle())
}
