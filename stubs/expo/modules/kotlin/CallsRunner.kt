// Part of the Expo host stand-in: plays the JavaScript side. It reads a calls file (a JSON array)
// and runs each entry through a ModuleHost, printing each result, rejection and event:
//   {"module": "ExpoVideoCache", "function": "startProxy", "args": []}
//   {"module": "ExpoFrostedView", "view": "ExpoFrostedView", "props": {"blurRadius": 12}}
//   {"wait": 500}   (lets posted work and late events arrive)
//   {"rtc": "onRemoteUserOnLineNotify", "args": ["user-2", 0]}   (the RTC engine stand-in raises a
//   remote-user callback, as the engine would; an enum argument is given by its name)
package expo.modules.kotlin

import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngineEventListener
import com.alivc.rtc.AliRtcEngineNotify
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.PrintStream

class CallsRunner(private val host: ModuleHost, private val out: PrintStream = System.out) {
  fun run(callsFile: File) {
    host.onEvent = { out.println("event ${it.source}.${it.name} ${ModuleHost.toJson(it.body)}") }
    val calls = JSONArray(callsFile.readText())
    for (index in 0 until calls.length()) {
      val call = calls.getJSONObject(index)
      try {
        runCall(call)
      } catch (e: Exception) {
        out.println("error ${e.message}")
      }
    }
    host.idleFor(200)
  }

  private fun runCall(call: JSONObject) {
    when {
      call.has("wait") -> host.idleFor(call.getLong("wait"))
      call.has("rtc") -> raiseRtcCallback(call.getString("rtc"), call.optJSONArray("args") ?: JSONArray())
      call.has("view") -> {
        val module = call.getString("module")
        val props = ModuleHost.plain(call.optJSONObject("props") ?: JSONObject()) as Map<*, *>
        out.println("> view $module.${call.getString("view")} $props")
        val view = host.createView(module, call.getString("view"), props.mapKeys { it.key.toString() })
        out.println("view ${view.javaClass.simpleName} created")
      }
      else -> {
        val module = call.getString("module")
        val function = call.getString("function")
        val args = call.optJSONArray("args") ?: JSONArray()
        out.println("> $module.$function $args")
        out.println(host.callJson(module, function, args))
      }
    }
  }

  /** Raises a callback on the listeners the RTC engine stand-in was given. */
  private fun raiseRtcCallback(name: String, args: JSONArray) {
    out.println("> rtc $name $args")
    val engine = AliRtcEngine.getInstance(host.reactContext)
    val (target, method) = listOf<Pair<Any?, Class<*>>>(
      engine.rtcEngineNotify to AliRtcEngineNotify::class.java,
      engine.rtcEngineEventListener to AliRtcEngineEventListener::class.java,
    ).firstNotNullOfOrNull { (listener, type) ->
      type.methods.firstOrNull { it.name == name && it.parameterCount == args.length() }?.let { listener to it }
    } ?: throw IllegalArgumentException("no RTC callback $name with ${args.length()} arguments")
    val values = method.parameterTypes.mapIndexed { index, type ->
      val value = args.opt(index).takeUnless { it == JSONObject.NULL }
      when {
        value == null -> null
        type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == value }
        type == Int::class.javaPrimitiveType -> (value as Number).toInt()
        else -> value
      }
    }
    method.invoke(target ?: throw IllegalStateException("the engine has no listener for $name"), *values.toTypedArray())
    host.idleFor(50)
  }
}
