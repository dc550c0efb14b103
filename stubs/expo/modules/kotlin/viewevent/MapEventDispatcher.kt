// Stand-in for the Expo runtime (expo-modules-core): a view's event, named by the property that
// holds it, sent with a map payload to the host's event list.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  private var view: ExpoView? = null
  private var name = ""

  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): MapEventDispatcher {
    view = thisRef
    name = property.name
    return this
  }

  operator fun invoke(body: Map<String, Any?>) {
    val target = view ?: return
    target.appContext.host.emit(target.javaClass.simpleName, name, body)
  }
}
