// Stand-in for the Expo host (expo-modules-core's runtime inside React Native), which can't run
// here: it creates the app's modules, calls their functions with JSON-like arguments converted to
// the declared parameter types, creates their views with props, and keeps the events they send.
// Function runs at once on the calling thread; AsyncFunction runs on the modules' own worker
// thread and its promise is awaited while the main looper is idled. Created views are put into the
// activity's window and laid out at its content's size, as React Native mounts them.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.ViewDefinition
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.reflect.KType

class ModuleHost(
  val reactContext: Context?,
  var currentActivity: Activity?,
  /** Runs what is due on the main looper; the runner and tests pass Robolectric's idle. */
  private val idleMainLooper: () -> Unit = {},
) {
  /** An event sent by a module (source is its name) or by a view (source is its class name). */
  data class Event(val source: String, val name: String, val body: Map<String, Any?>?)

  /** What a call gave: its value, or its rejection; a promise still pending is not settled. */
  class Result(val settled: Boolean, val value: Any?, val errorCode: String?, val errorMessage: String?) {
    val rejected: Boolean
      get() = errorCode != null

    override fun toString() = when {
      !settled -> "pending"
      rejected -> "rejected $errorCode: $errorMessage"
      else -> "result ${toJson(value)}"
    }
  }

  val appContext = AppContext(this)
  val events: MutableList<Event> = CopyOnWriteArrayList()
  var onEvent: ((Event) -> Unit)? = null

  /** How long a call waits for an AsyncFunction's promise. */
  var asyncTimeoutMs = 90_000L

  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val worker = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue") }
  /** The container in the current activity's window that holds the created views. */
  private var root: FrameLayout? = null

  fun register(moduleClasses: List<Class<out Module>>) = moduleClasses.forEach {
    register(it.getDeclaredConstructor().newInstance())
  }

  fun register(module: Module): Module {
    module.appContext = appContext
    val definition = module.definition()
    module.moduleName = definition.name
    modules[definition.name] = module to definition
    definition.onCreate?.invoke()
    return module
  }

  fun module(name: String): Module = definition(name).first

  fun emit(source: String, name: String, body: Map<String, Any?>?) {
    val event = Event(source, name, body)
    events += event
    onEvent?.invoke(event)
  }

  /** Calls a module's function with JSON-like arguments (JSONArray items, maps, lists, scalars). */
  fun call(module: String, function: String, vararg args: Any?): Result {
    val definition = definition(module).second.functions[function]
      ?: throw IllegalArgumentException("$module has no function $function")
    return if (definition.isAsync) callAsync(definition, args) else callSync(definition, args)
  }

  fun callJson(module: String, function: String, args: JSONArray): Result =
    call(module, function, *Array(args.length()) { args.opt(it).takeUnless { v -> v == JSONObject.NULL } })

  // A Function that throws comes back here as a rejected Result with code ERR_FUNCTION_CALL,
  // whereas in Expo an error in a synchronous function is thrown at the JavaScript caller.
  private fun callSync(definition: FunctionDefinition, args: Array<out Any?>): Result = try {
    Result(true, definition.body(convertArguments(definition, args, null)), null, null)
  } catch (e: Throwable) {
    Result(true, null, "ERR_FUNCTION_CALL", e.message ?: e.toString())
  }

  private fun callAsync(definition: FunctionDefinition, args: Array<out Any?>): Result {
    val promise = HostPromise()
    worker.execute {
      try {
        val converted = convertArguments(definition, args, promise)
        val value = definition.body(converted)
        if (!definition.takesPromise) promise.resolve(value)
      } catch (e: Throwable) {
        promise.reject("ERR_FUNCTION_CALL", e.message ?: e.toString(), e)
      }
    }
    // The caller blocks here and idles the main looper every 5 ms until the promise settles or
    // asyncTimeoutMs passes. If the time runs out, it gets a pending Result. In Expo, the
    // JavaScript caller gets its promise at once and never waits on the native side.
    val deadline = System.currentTimeMillis() + asyncTimeoutMs
    while (!promise.settled && System.currentTimeMillis() < deadline) {
      idleMainLooper()
      Thread.sleep(5)
    }
    idleMainLooper()
    return promise.result()
  }

  /** Runs what the main looper has due for the given time, so posted work and events arrive. */
  fun idleFor(ms: Long) {
    val deadline = System.currentTimeMillis() + ms
    do {
      idleMainLooper()
      Thread.sleep(5)
    } while (System.currentTimeMillis() < deadline)
  }

  private fun convertArguments(definition: FunctionDefinition, args: Array<out Any?>, promise: Promise?): Array<Any?> =
    Array(definition.parameterTypes.size) { index ->
      val type = definition.parameterTypes[index]
      if (type.classifier == Promise::class) promise else convert(args.getOrNull(index), type)
    }

  /**
   * Creates a module's view as React Native would, sets its props, then mounts it in the current
   * activity's window and runs what that posts.
   */
  fun createView(module: String, viewName: String, props: Map<String, Any?> = emptyMap()): View {
    val definition = viewDefinition(module, viewName)
    val context = currentActivity ?: reactContext ?: throw IllegalStateException("no context")
    val view = definition.viewClass.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, appContext)
    setProps(module, view, props)
    currentActivity?.let { mount(it, view) }
    idleMainLooper()
    return view
  }

  /**
   * Adds the view to a container in the activity's content and lays both out at the content's
   * size. As in React Native, the container does not pass a child's requestLayout up: the host
   * lays its children out.
   */
  private fun mount(activity: Activity, view: View) {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    val container = root?.takeIf { it.parent === content } ?: object : FrameLayout(activity) {
      override fun requestLayout() {}
    }.also {
      content.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      root = it
    }
    container.addView(view)
    for (laidOut in listOf(container, view)) {
      laidOut.measure(View.MeasureSpec.makeMeasureSpec(content.width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(content.height, View.MeasureSpec.EXACTLY))
      laidOut.layout(0, 0, content.width, content.height)
    }
  }

  fun setProps(module: String, view: View, props: Map<String, Any?>) {
    val definition = viewDefinition(module, view.javaClass.simpleName)
    props.forEach { (name, value) ->
      val prop = definition.props[name] ?: throw IllegalArgumentException("${view.javaClass.simpleName} has no prop $name")
      prop.setter(view, convert(value, prop.type))
    }
  }

  /** Ends the modules as the host does when React Native goes away. */
  fun destroy() {
    modules.values.forEach { it.second.onDestroy?.invoke() }
    worker.shutdown()
  }

  private fun definition(name: String) = modules[name] ?: throw IllegalArgumentException("no module $name")

  private fun viewDefinition(module: String, viewName: String): ViewDefinition =
    definition(module).second.views.firstOrNull { it.viewClass.simpleName == viewName }
      ?: throw IllegalArgumentException("$module has no view $viewName")

  private class HostPromise : Promise {
    @Volatile var settled = false
    private var value: Any? = null
    private var code: String? = null
    private var message: String? = null

    @Synchronized
    override fun resolve(value: Any?) {
      if (settled) return
      this.value = value
      settled = true
    }

    @Synchronized
    override fun reject(code: String, message: String?, cause: Throwable?) {
      if (settled) return
      this.code = code
      this.message = message
      settled = true
    }

    @Synchronized
    fun result() = Result(settled, value, code, message)
  }

  companion object {
    /** Converts a JSON-like value to the declared Kotlin type, as Expo's type converters do. */
    fun convert(value: Any?, type: KType): Any? {
      if (value == null || value == JSONObject.NULL) return null
      return when (type.classifier) {
        String::class -> if (value is String) value else value.toString()
        Int::class -> (value as Number).toInt()
        Long::class -> (value as Number).toLong()
        Float::class -> (value as Number).toFloat()
        Double::class -> (value as Number).toDouble()
        Boolean::class -> value as Boolean
        List::class -> {
          val itemType = type.arguments.firstOrNull()?.type
          (plain(value) as List<*>).map { if (itemType == null) it else convert(it, itemType) }
        }
        Map::class -> plain(value)
        else -> plain(value)
      }
    }

    /** JSONObject and JSONArray become maps and lists, with JSON null as null. */
    fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL -> null
      is JSONObject -> LinkedHashMap<String, Any?>().also { map ->
        value.keys().forEach { key -> map[key] = plain(value.opt(key)) }
      }
      is JSONArray -> List(value.length()) { plain(value.opt(it)) }
      else -> value
    }

    fun toJson(value: Any?): String = when (value) {
      null, Unit -> "null"
      is String -> JSONObject.quote(value)
      is Map<*, *> -> JSONObject().also { json ->
        value.forEach { (k, v) -> json.put(k.toString(), jsonValue(v)) }
      }.toString()
      is Collection<*> -> JSONArray(value.map { jsonValue(it) }).toString()
      else -> value.toString()
    }

    private fun jsonValue(value: Any?): Any? = when (value) {
      null, Unit -> JSONObject.NULL
      is Map<*, *> -> JSONObject(toJson(value))
      is Collection<*> -> JSONArray(toJson(value))
      else -> value
    }
  }
}
