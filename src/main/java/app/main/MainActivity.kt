/*
 * On creation, asks each package the application lists for its activity lifecycle listeners and
 * calls their onCreate with this activity and the saved state. The cast requires the application
 * to implement ModulesProvider.
 */
package app.main

import android.app.Activity
import android.os.Bundle
import expo.modules.kotlin.ModulesProvider

/** The app's activity; like the Expo host, it hands onCreate to the packages' listeners. */
class MainActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // super.onCreate runs first, so the listeners see an activity that has already been
    // initialised.
    super.onCreate(savedInstanceState)
    (application as ModulesProvider).getPackageList().forEach { pkg ->
      pkg.createReactActivityLifecycleListeners(this).forEach { it.onCreate(this, savedInstanceState) }
    }
  }
}
