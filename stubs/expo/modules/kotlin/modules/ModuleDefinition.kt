// Stand-in for the Expo runtime (expo-modules-core): the ModuleDefinition { } DSL as the modules
// call it. Each function keeps its lambda with the declared parameter types, so the host stand-in
// can convert JSON arguments to them.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** A function of a module: its parameter types, whether it is async, and its body. */
class FunctionDefinition(
  val name: String,
  val isAsync: Boolean,
  val parameterTypes: List<KType>,
  val body: (Array<Any?>) -> Any?,
) {
  /** An async function whose last parameter is a Promise settles that promise itself. */
  val takesPromise: Boolean
    get() = parameterTypes.lastOrNull()?.classifier == Promise::class
}

class PropDefinition(val name: String, val type: KType, val setter: (View, Any?) -> Unit)

class ViewDefinition(val viewClass: Class<out View>, val props: Map<String, PropDefinition>, val events: List<String>)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val views: List<ViewDefinition>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

/**
 * Function here takes at most one parameter, and AsyncFunction takes zero to three or five. Expo's
 * DSL also offers the other arities, so a module that uses another count does not compile against
 * this stub.
 */
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val views = mutableListOf<ViewDefinition>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null

  @PublishedApi
  internal val functions = LinkedHashMap<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @PublishedApi
  internal fun add(name: String, isAsync: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(name, isAsync, types, body)
  }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    add(name, false, emptyList()) { body() }

  // Lower priority so that a lambda with no parameters picks the form without arguments.
  @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }

  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
    add(name, true, emptyList()) { body() }

  // Lower priority so that a lambda with no parameters picks the form without arguments.
  @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4)
  }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    views += ViewDefinitionBuilder<T>().apply(block).build(viewClass.java)
  }

  fun build() = ModuleDefinitionData(name, events, functions, views, onCreate, onDestroy)
}

class ViewDefinitionBuilder<T : View> {
  private val events = mutableListOf<String>()

  @PublishedApi
  internal val props = LinkedHashMap<String, PropDefinition>()

  /** Set by UseCSSProps; the host stand-in has no style system to apply them. */
  var usesCSSProps = false

  fun Events(vararg names: String) {
    events += names
  }

  inline fun <reified P> Prop(name: String, crossinline body: (view: T, value: P) -> Unit) {
    props[name] = PropDefinition(name, typeOf<P>()) { view, value -> body(view as T, value as P) }
  }

  fun build(viewClass: Class<out View>) = ViewDefinition(viewClass, props, events)
}
