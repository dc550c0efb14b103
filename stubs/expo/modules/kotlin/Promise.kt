// Stand-in for the Expo runtime (expo-modules-core), which needs React Native's JS runtime and
// can't run here: the promise an AsyncFunction settles, kept by the host stand-in (ModuleHost).
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun resolve() = resolve(null)

  fun reject(code: String, message: String?, cause: Throwable?)
}
