// Stand-in for the Expo runtime (expo-modules-core): a listener that the host hands the main
// activity's onCreate.
package expo.modules.core.interfaces

import android.app.Activity
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
}
