/*
 * Release only sets a volatile flag, so any thread reading isReleased after the call sees true.
 * The setter stays private to the class.
 */
package expo.modules.aliartc

/**
 * The renderer of one remote user's YUV video frames, kept per remote user by
 * AliRtcRemoteVideoRendererStore until that user's video goes away.
 */
class AliRtcYuvVideoRenderer {
    /** True once released; a released renderer draws nothing more. */
    @Volatile
    var isReleased = false
        private set

    /**
     * Frees the renderer. Releasing it again does nothing.
     */
    fun release() {
        isReleased = true
    }
}
