/*
 * Exposes an A/B testing SDK to JavaScript as an Expo native module. JavaScript calls initialize
 * first, which builds an ABTestConfig and initializes the SDK with the application context; every
 * fetch then asks ABTestSdk.getInstance() for the instance and fails if it is missing. Each fetch
 * parses a default value sent as a string according to a type tag (NUMBER, STRING, JSON or
 * BOOLEAN), calls the matching typed SDK overload, and turns the result into a map of value, expId
 * and groupId.
 */
package expo.modules.qtabtest

import abtest.ABTestConfig
import abtest.ABTestResult
import abtest.ABTestSdk

import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

class ExpoQTABTestModule : Module() {
    companion object {
        private const val TAG = "ExpoQTABTest"
    }

    override fun definition() = ModuleDefinition {
        Name("ExpoQTABTestModule")

        Events("onABTestResultChange")

        // Initialize SDK with the given url and optional timeout
        AsyncFunction("initialize") { url: String, timeout: Int? ->
            try {
                // The React context can be null when no React instance is attached, so
                // initialization fails instead of passing a null context to the SDK.
                val context = appContext.reactContext?.applicationContext
                    ?: throw Exception("Application context not available")

                // Without a timeout, the one-argument constructor is used so the config keeps its
                // own default timeout.
                val config = if (timeout != null) {
                    ABTestConfig(url, timeout)
                } else {
                    ABTestConfig(url)
                }
                ABTestSdk.initialize(context, config)
                Log.d(TAG, "AB Test SDK initialized with url: $url")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize AB Test SDK", e)
                // Rethrowing after logging lets the exception reject the JavaScript promise, so
                // the caller sees the failure.
                throw e
            }
        }

        // Only logs the requested state; logging is controlled via the QT base SDK
        Function("setLogEnabled") { enabled: Boolean ->
            Log.d(TAG, "setLogEnabled: $enabled (controlled via QT base SDK)")
        }

        // Fetch A/B test from cache
        AsyncFunction("fetchABTestFromCache") { paramName: String, defaultValueJson: String, valueType: String ->
            val instance = ABTestSdk.getInstance()
                ?: throw Exception("AB Test SDK not initialized")

            // An unknown valueType makes fetchFromCache return null, which resolves as a null
            // value with empty ids rather than rejecting.
            val result = fetchFromCache(instance, paramName, defaultValueJson, valueType)
            resultToMap(result)
        }

        // Fetch A/B test from server
        AsyncFunction("fetchABTestFromServer") { paramName: String, defaultValueJson: String, valueType: String, timeoutMs: Int, promise: Promise ->
            val instance = ABTestSdk.getInstance()
                ?: run {
                    // Because this function takes a Promise, it must settle that promise itself;
                    // return@AsyncFunction stops it before the fetch runs.
                    promise.reject("ERR_NOT_INITIALIZED", "AB Test SDK not initialized", null)
                    return@AsyncFunction
                }

            val defaultValue = parseDefaultValue(defaultValueJson, valueType)

            // Each branch casts the parsed default to its overload's type and falls back to 0, ""
            // or false when parsing gave null; JSON passes null through. The promise resolves only
            // when the SDK invokes the callback.
            when (valueType) {
                "NUMBER" -> instance.fetchFromServer(paramName, timeoutMs, (defaultValue as? Int) ?: 0) { result ->
                    promise.resolve(resultToMap(result))
                }
                "STRING" -> instance.fetchFromServer(paramName, timeoutMs, (defaultValue as? String) ?: "") { result ->
                    promise.resolve(resultToMap(result))
                }
                "JSON" -> instance.fetchFromServer(paramName, timeoutMs, defaultValue as? JSONObject) { result ->
                    promise.resolve(resultToMap(result))
                }
                "BOOLEAN" -> instance.fetchFromServer(paramName, timeoutMs, (defaultValue as? Boolean) ?: false) { result ->
                    promise.resolve(resultToMap(result))
                }
                else -> promise.reject("ERR_INVALID_TYPE", "Unknown value type: $valueType", null)
            }
        }

        // Fetch A/B test from cache then server
        AsyncFunction("fetchABTestFromCacheThenServer") { paramName: String, defaultValueJson: String, valueType: String, timeoutMs: Int, promise: Promise ->
            val instance = ABTestSdk.getInstance()
                ?: run {
                    promise.reject("ERR_NOT_INITIALIZED", "AB Test SDK not initialized", null)
                    return@AsyncFunction
                }

            // Defaults are parsed the same way as in the server-only fetch, and the SDK callback
            // resolves the promise.
            val defaultValue = parseDefaultValue(defaultValueJson, valueType)

            when (valueType) {
                "NUMBER" -> instance.fetchFromCacheThenServer(paramName, timeoutMs, (defaultValue as? Int) ?: 0) { result ->
                    promise.resolve(resultToMap(result))
                }
                "STRING" -> instance.fetchFromCacheThenServer(paramName, timeoutMs, (defaultValue as? String) ?: "") { result ->
                    promise.resolve(resultToMap(result))
                }
                "JSON" -> instance.fetchFromCacheThenServer(paramName, timeoutMs, defaultValue as? JSONObject) { result ->
                    promise.resolve(resultToMap(result))
                }
                "BOOLEAN" -> instance.fetchFromCacheThenServer(paramName, timeoutMs, (defaultValue as? Boolean) ?: false) { result ->
                    promise.resolve(resultToMap(result))
                }
                else -> promise.reject("ERR_INVALID_TYPE", "Unknown value type: $valueType", null)
            }
        }
    }

    private fun fetchFromCache(
        instance: ABTestSdk,
        paramName: String,
        defaultValueJson: String,
        valueType: String
    ): ABTestResult? {
        // The default is parsed here, so cache reads accept the same string encoding as server
        // fetches.
        val defaultValue = parseDefaultValue(defaultValueJson, valueType)

        return when (valueType) {
            "NUMBER" -> instance.getCached(paramName, (defaultValue as? Int) ?: 0)
            "STRING" -> instance.getCached(paramName, (defaultValue as? String) ?: "")
            "JSON" -> instance.getCached(paramName, defaultValue as? JSONObject)
            "BOOLEAN" -> instance.getCached(paramName, (defaultValue as? Boolean) ?: false)
            else -> null
        }
    }

    /**
     * Malformed input gives a fallback rather than an error. For example, NUMBER "3.5" fails
     * toIntOrNull and gives 0, BOOLEAN "True" fails the strict parse and gives false, and JSON ""
     * gives null. Invalid JSON text throws inside JSONObject, is logged, and gives null.
     */
    private fun parseDefaultValue(json: String, valueType: String): Any? {
        return try {
            when (valueType) {
                "NUMBER" -> json.toIntOrNull() ?: 0
                "STRING" -> json
                "JSON" -> if (json.isNotEmpty()) JSONObject(json) else null
                "BOOLEAN" -> json.toBooleanStrictOrNull() ?: false
                else -> json
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse default value: $json", e)
            null
        }
    }

    /**
     * A null result maps to a null value with empty expId and groupId, so JavaScript always
     * receives the same three keys.
     */
    private fun resultToMap(result: ABTestResult?): Map<String, Any?> {
        if (result == null) {
            return mapOf(
                "value" to null,
                "expId" to "",
                "groupId" to ""
            )
        }

        // A JSONObject is sent to JavaScript as its JSON text, so the caller must parse it; other
        // values are passed through unchanged.
        val value = when (result.value) {
            is JSONObject -> (result.value as JSONObject).toString()
            else -> result.value
        }
        return mapOf(
            "value" to value,
            "expId" to (result.expId ?: ""),
            "groupId" to (result.groupId ?: "")
        )
    }
}
