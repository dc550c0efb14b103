// Stand-in for the Expo runtime (expo-modules-core): a package that hands the host its activity
// lifecycle listeners.
package expo.modules.core.interfaces

import android.content.Context

interface Package {
  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
    emptyList()
}
