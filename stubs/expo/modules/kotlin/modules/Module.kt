// Stand-in for the Expo runtime (expo-modules-core): the base of a native module. The host
// stand-in (ModuleHost) sets its context and takes its definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  internal var moduleName: String = javaClass.simpleName

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event to the JavaScript side, here to the host's event list. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.host.emit(moduleName, name, body)
  }
}
