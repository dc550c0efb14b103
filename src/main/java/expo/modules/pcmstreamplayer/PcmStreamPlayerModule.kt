/*
 * Exposes a PCM streaming player to JavaScript as an Expo module that holds at most one
 * AudioTrackPlayer, which every function after initialize forwards to. Call initialize first,
 * because it builds the player from the config; until then the other calls change no audio, though
 * most still emit their events. Each control call sends its own state event after delegating, so
 * the reported state follows the calls made. finishStream is different: its completion events wait
 * for the player's callback.
 */
package expo.modules.pcmstreamplayer

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PcmStreamPlayerModule : Module() {
    private var audioTrackPlayer: AudioTrackPlayer? = null

    override fun definition() = ModuleDefinition {
        Name("PcmStreamPlayerModule")

        Events(
            "onPlaybackStateChange",
            "onPlaybackCompleted",
            "onPlaybackError",
            "onBufferProgress"
        )

        AsyncFunction("initialize") { config: Map<String, Any> ->
            val sampleRate = (config["sampleRate"] as? Number)?.toInt() ?: 24000
            val channels = (config["channels"] as? Number)?.toInt() ?: 1
            val bitsPerSample = (config["bitsPerSample"] as? Number)?.toInt() ?: 16

            val format = PcmAudioFormat(sampleRate, channels, bitsPerSample)
            // A player from an earlier initialize is released before it is replaced.
            audioTrackPlayer?.destroy()
            audioTrackPlayer = AudioTrackPlayer(format)
            audioTrackPlayer?.initialize()

            sendEvent("onPlaybackStateChange", mapOf(
                "state" to "idle",
                "timestamp" to System.currentTimeMillis()
            ))
        }

        AsyncFunction("write") { data: List<Int> ->
            val bytes = data.map { it.toByte() }.toByteArray()
            audioTrackPlayer?.write(bytes)

            // Progress covers only this chunk: bufferedBytes and totalBytes are both the chunk
            // size, so a 4800-byte write reports 4800 of 4800 at 100 percent.
            sendEvent("onBufferProgress", mapOf(
                "bufferedBytes" to bytes.size,
                "totalBytes" to bytes.size,
                "percentage" to 100,
                "timestamp" to System.currentTimeMillis()
            ))

            // The playing event is sent again after every write while the player reports playing,
            // so listeners get one per chunk.
            if (audioTrackPlayer?.getState() == "playing") {
                sendEvent("onPlaybackStateChange", mapOf(
                    "state" to "playing",
                    "timestamp" to System.currentTimeMillis()
                ))
            }
        }

        AsyncFunction("pause") {
            audioTrackPlayer?.pause()
            sendEvent("onPlaybackStateChange", mapOf(
                "state" to "paused",
                "timestamp" to System.currentTimeMillis()
            ))
        }

        AsyncFunction("resume") {
            audioTrackPlayer?.resume()
            sendEvent("onPlaybackStateChange", mapOf(
                "state" to "playing",
                "timestamp" to System.currentTimeMillis()
            ))
        }

        AsyncFunction("stop") {
            audioTrackPlayer?.stop()
            sendEvent("onPlaybackStateChange", mapOf(
                "state" to "idle",
                "timestamp" to System.currentTimeMillis()
            ))
            // stop sends completion straight away, the same event that finishStream sends when the
            // stream ends normally.
            sendEvent("onPlaybackCompleted", mapOf(
                "timestamp" to System.currentTimeMillis()
            ))
        }

        AsyncFunction("finishStream") {
            // Invoked by the player once the buffered audio has finished playing
            audioTrackPlayer?.finishStream {
                sendEvent("onPlaybackStateChange", mapOf(
                    "state" to "idle",
                    "timestamp" to System.currentTimeMillis()
                ))
                sendEvent("onPlaybackCompleted", mapOf(
                    "timestamp" to System.currentTimeMillis()
                ))
            }
        }

        AsyncFunction("destroy") {
            audioTrackPlayer?.destroy()
            // With the reference cleared, later calls do nothing to audio and getState returns
            // idle until initialize runs again.
            audioTrackPlayer = null
            sendEvent("onPlaybackStateChange", mapOf(
                "state" to "idle",
                "timestamp" to System.currentTimeMillis()
            ))
        }

        AsyncFunction("getState") {
            audioTrackPlayer?.getState() ?: "idle"
        }

        // Releases the player when the module is torn down, without sending any events.
        OnDestroy {
            audioTrackPlayer?.destroy()
            audioTrackPlayer = null
        }
    }
}
