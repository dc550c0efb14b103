package app.main

import android.app.Application
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module
import expo.modules.pcmstreamplayer.PcmStreamPlayerModule
import expo.modules.phoneautologin.PhoneAutoLoginModule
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
  }

  override fun getModulesList(): List<Class<out Module>> = listOf(
    ExpoVideoCacheModule::class.java,
    ExpoSplashCacheModule::class.java,
    PcmStreamPlayerModule::class.java,
    PhoneAutoLoginModule::class.java,
  )

  override fun getPackageList(): List<Package> = listOf(
    ExpoSplashCachePackage(),
  )
}
