/*
 * Starts analytics and page tracking in onCreate and tells the Expo host which module classes and
 * packages to load. The analytics parts are wired in order: the reporter is created with this
 * context, the session listener joins the lifecycle dispatcher, and then the dispatcher is
 * registered for activity callbacks.
 */
package app.main

import analytics.session.EventReporter
import analytics.session.LifecycleDispatcher
import analytics.session.SessionLifecycleListener
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import app.track.PageTracker
import expo.modules.aliartc.ExpoAliArtcModule
import expo.modules.core.interfaces.Package
import expo.modules.frostedview.ExpoFrostedViewModule
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module
import expo.modules.pcmstreamplayer.PcmStreamPlayerModule
import expo.modules.phoneautologin.PhoneAutoLoginModule
import expo.modules.qtabtest.ExpoQTABTestModule
import expo.modules.splashcache.ExpoSplashCacheModule
import expo.modules.splashcache.ExpoSplashCachePackage
import expo.modules.videocache.ExpoVideoCacheModule

/**
 * The app's start: gives the Expo host its modules and packages, and starts the SDK parts that
 * nothing else starts.
 */
class MainApplication : Application(), ModulesProvider {
  override fun onCreate() {
    super.onCreate()
    // analytics: the reporter with the application context, sessions from the activity lifecycle,
    // page tracking
    EventReporter.getInstance(this)
    // The listener is added before the dispatcher is registered, so it receives the first
    // activity's callbacks too.
    LifecycleDispatcher.getInstance().addListener(SessionLifecycleListener.getInstance(this))
    registerActivityLifecycleCallbacks(LifecycleDispatcher.getInstance())
    PageTracker.getInstance().init(this)
    // instant data started while offline is sent once a network is available
    getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
      object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
          // The callback stays registered for the app's lifetime, and each time a default network
          // becomes available the reporter is told.
          EventReporter.getInstance(this@MainApplication).notifyNetworkAvailable()
        }
      })
  }

  /**
   * Each listed class is a module the Expo host loads. A module missing from this list is not
   * loaded.
   */
  override fun getModulesList(): List<Class<out Module>> = listOf(
    ExpoVideoCacheModule::class.java,
    ExpoSplashCacheModule::class.java,
    PcmStreamPlayerModule::class.java,
    ExpoAliArtcModule::class.java,
    ExpoFrostedViewModule::class.java,
    ExpoQTABTestModule::class.java,
    PhoneAutoLoginModule::class.java,
  )

  /**
   * Only the splash-cache package is listed, so MainActivity forwards onCreate to its listeners
   * alone.
   */
  override fun getPackageList(): List<Package> = listOf(
    ExpoSplashCachePackage(),
  )
}
