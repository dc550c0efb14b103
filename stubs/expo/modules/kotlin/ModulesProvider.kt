// Stand-in for the Expo runtime (expo-modules-core): what autolinking generates, here given by
// the application itself — the module classes and the packages the host loads.
package expo.modules.kotlin

import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module

interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>

  fun getPackageList(): List<Package>
}
