/*
 * Process-wide registry of YUV renderers keyed by remote id, backed by a ConcurrentHashMap so
 * threads can share it. Removing one renderer, or clearing them all, also releases it.
 */
package expo.modules.aliartc

import java.util.concurrent.ConcurrentHashMap

object AliRtcRemoteVideoRendererStore {
    private val renderers = ConcurrentHashMap<String, AliRtcYuvVideoRenderer>()

    fun getOrCreateRenderer(remoteId: String): AliRtcYuvVideoRenderer =
        renderers.getOrPut(remoteId) { AliRtcYuvVideoRenderer() }

    fun getRenderer(remoteId: String): AliRtcYuvVideoRenderer? = renderers[remoteId]

    fun removeRenderer(remoteId: String) {
        // Release runs only when a renderer was stored for that id.
        renderers.remove(remoteId)?.release()
    }

    fun clear() {
        // Releases every renderer before the map is emptied.
        renderers.values.forEach(AliRtcYuvVideoRenderer::release)
        renderers.clear()
    }
}
