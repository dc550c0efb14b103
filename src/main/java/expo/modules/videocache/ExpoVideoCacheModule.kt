package expo.modules.videocache

import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ExpoVideoCacheModule : Module() {

    private fun getProxy(): HLSCachingProxy {
        // Throws when no React context is attached, so every function using getProxy fails then.
        val context = appContext.reactContext ?: throw Exception("Context is null")
        return HLSCachingProxy.getInstance(context.cacheDir)
    }

    override fun definition() = ModuleDefinition {
        Name("ExpoVideoCache")

        // Start proxy server (returns assigned port)
        AsyncFunction("startProxy") {
            try {
                val proxy = getProxy()
                // Starting only when not alive makes repeated calls return the existing port.
                if (!proxy.isAlive) {
                    proxy.start()
                    Log.i(TAG, "Proxy started on port ${proxy.assignedPort}")
                }
                proxy.assignedPort
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start proxy", e)
                // Rethrown so the JS promise rejects.
                throw e
            }
        }

        // Stop proxy server
        AsyncFunction("stopProxy") {
            try {
                // getInstanceOrNull avoids creating a proxy just to stop it; failures are logged
                // only, so the promise still resolves.
                HLSCachingProxy.getInstanceOrNull()?.stop()
                Log.i(TAG, "Proxy stopped")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to stop proxy", e)
            }
        }

        // Get proxy port (0 if there is no proxy instance)
        Function("getProxyPort") {
            HLSCachingProxy.getInstanceOrNull()?.assignedPort ?: 0
        }

        // Check if proxy is running
        Function("isProxyRunning") {
            HLSCachingProxy.getInstanceOrNull()?.isAlive ?: false
        }

        // Get cache statistics
        AsyncFunction("getCacheStats") {
            val stats = getProxy().getCacheStats()
            mapOf(
                "totalSize" to stats.first,
                "fileCount" to stats.second
            )
        }

        // Clear all cache
        AsyncFunction("clearCache") {
            getProxy().clearCache()
        }

        // Set max cache size
        Function("setMaxCacheSize") { maxSize: Long ->
            getProxy().setMaxCacheSize(maxSize)
        }

        // Prefetch a URL (returns when the prefetch callback fires)
        AsyncFunction("prefetch") { playlistUrl: String ->
            val proxy = getProxy()
            // Resolves with the Boolean from await: true if the callback fired, false if 60
            // seconds passed first.
            val latch = CountDownLatch(1)
            proxy.prefetch(playlistUrl) {
                latch.countDown()
            }
            // Wait max 60 seconds
            latch.await(60, TimeUnit.SECONDS)
        }

        // Get cached file path
        Function("getCachedFilePath") { url: String ->
            try {
                getProxy().getCachedFilePath(url)
            } catch (e: Exception) {
                // Any failure, including a missing context, is reported as null.
                null
            }
        }

        // Download to cache, returning the path reported by the callback
        AsyncFunction("downloadToCache") { url: String ->
            val proxy = getProxy()
            val latch = CountDownLatch(1)
            var resultPath: String? = null
            // The calling thread blocks until the callback fires or the wait times out.
            proxy.downloadToCache(url) { path ->
                resultPath = path
                // The count-down comes after the write, so the thread returning from await sees
                // the path; on timeout it may still be null.
                latch.countDown()
            }
            // Wait max 60 seconds
            latch.await(60, TimeUnit.SECONDS)
            resultPath
        }
    }

    companion object {
        private const val TAG = "VideoCache"
    }
}
