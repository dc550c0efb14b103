// Stand-in for the Expo runtime (expo-modules-core): the context a module and its views see,
// answered by the host stand-in (ModuleHost) that created it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext internal constructor(internal val host: ModuleHost) {
  /** The application context that React Native's context wraps. */
  val reactContext: Context?
    get() = host.reactContext

  val currentActivity: Activity?
    get() = host.currentActivity
}
