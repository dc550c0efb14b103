// Stand-in for the Expo runtime (expo-modules-core): asks React Native to apply its CSS style
// props to the view. The host stand-in has no style system, so nothing is added.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun ViewDefinitionBuilder<*>.UseCSSProps() {
  usesCSSProps = true
}
