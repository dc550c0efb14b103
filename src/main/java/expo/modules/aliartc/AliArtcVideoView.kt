/*
 * Expo native view that shows one remote user's camera or screen video from the AliRtc engine
 * shared through ExpoAliArtcModule.engineInstance. Each prop setter stores its value and calls
 * bindRemoteView. It waits for a nonzero size and a live engine, then points a canvas at an
 * engine-created TextureView with setRemoteViewConfig. boundUid and boundTrack record what the
 * engine currently draws here, so switching to another uid or track first clears the old binding
 * with a null canvas. Detaching drops the texture view and canvas, so the next bind builds fresh
 * ones, and syncVideoLayout forces both child views to this view's exact size.
 */
package expo.modules.aliartc

import android.content.Context
import android.util.Log
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.alivc.rtc.AliRtcEngine
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView

class AliArtcVideoView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext) {
    companion object {
        private const val LOG_TAG = "ExpoAliArtc"
        private const val LOG_PREFIX = "[ARTCRealtimeVideo]"
    }

    private val containerLayout = FrameLayout(context)
    /**
     * Uid requested through props; boundUid below is the uid actually configured on the engine.
     */
    private var currentUid: String? = null
    private var boundUid: String? = null
    private var boundTrack: AliRtcEngine.AliRtcVideoTrack? = null
    private var textureView: TextureView? = null
    private var videoCanvas: AliRtcEngine.AliRtcVideoCanvas? = null
    /**
     * "camera" or "screen"; renderMode takes "crop", "fill", "stretch" or "auto".
     */
    private var trackType: String = "camera"
    private var renderMode: String = "crop"
    private var mirror = false

    /**
     * Fired after setRemoteViewConfig returns 0, not when a frame actually arrives.
     */
    private val onFirstFrameRendered by MapEventDispatcher()

    init {
        addView(
            containerLayout,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        logDebug("AliArtcVideoView created with SDK texture renderer")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        logDebug("onAttachedToWindow currentUid=${currentUid ?: "null"}")
        // Posted so the bind runs after attachment finishes; if the size is still zero,
        // bindRemoteView defers and a later onLayout retries.
        currentUid?.let { uid ->
            post { bindRemoteView(uid, "attached to window") }
        }
    }

    override fun onDetachedFromWindow() {
        logDebug("onDetachedFromWindow currentUid=${currentUid ?: "null"}")
        // Clears the engine binding and drops the texture view before the superclass detaches.
        detachRemoteView("detached from window")
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs on every layout pass so the child views keep this view's size; a rebind is posted
        // only when the bounds changed and are nonzero.
        syncVideoLayout("onLayout")
        if (!changed) {
            return
        }

        logDebug("onLayout size=${width}x$height currentUid=${currentUid ?: "null"}")
        currentUid?.takeIf { width > 0 && height > 0 }?.let { uid ->
            post { bindRemoteView(uid, "layout changed") }
        }
    }

    fun setRemoteUid(uid: String?) {
        val previousUid = currentUid
        // An empty uid is kept as null, so later layouts, attaches and prop changes do not rebind it.
        currentUid = uid?.ifEmpty { null }
        logDebug("setRemoteUid old=${previousUid ?: "null"} new=${uid ?: "null"} trackType=$trackType")

        // Checks the raw argument, so both null and "" clear the binding.
        if (uid.isNullOrEmpty()) {
            detachRemoteView("uid cleared")
            return
        }

        bindRemoteView(uid, "uid assigned")
    }

    fun setTrackType(type: String) {
        // An unchanged value returns early, avoiding a redundant setRemoteViewConfig call.
        if (trackType == type) {
            return
        }
        trackType = type
        logDebug("setTrackType type=$type currentUid=${currentUid ?: "null"}")
        rebindCurrentUid("trackType changed")
    }

    fun setRenderMode(mode: String) {
        if (renderMode == mode) {
            return
        }
        renderMode = mode
        logDebug("setRenderMode mode=$mode currentUid=${currentUid ?: "null"}")
        rebindCurrentUid("renderMode changed")
    }

    fun setMirror(m: Boolean) {
        if (mirror == m) {
            return
        }
        mirror = m
        logDebug("setMirror mirror=$m currentUid=${currentUid ?: "null"}")
        rebindCurrentUid("mirror changed")
    }

    private fun bindRemoteView(uid: String, reason: String) {
        // A zero-size view is not bound; onLayout posts the bind again once the bounds change to a
        // nonzero size.
        if (width == 0 || height == 0) {
            logDebug("bindRemoteView deferred because size=${width}x$height uid=$uid reason=$reason")
            return
        }

        val engine = ExpoAliArtcModule.engineInstance
        // No retry is scheduled here; a later attach, layout change or prop change calls again.
        if (engine == null) {
            logDebug("bindRemoteView skipped because engine is null uid=$uid reason=$reason")
            return
        }

        val track = resolveVideoTrack(trackType)
        ensureTextureView(engine)
        syncVideoLayout("bindRemoteView")
        // Clears only when a different uid or track was bound; rebinding the same pair, e.g. after
        // renderMode changes from "crop" to "fill", just reconfigures the canvas.
        if (boundUid != null && (boundUid != uid || boundTrack != track)) {
            clearRemoteBinding(engine, "switch binding")
        }

        // The canvas is reused across binds until detachRemoteView sets it to null.
        val canvas = videoCanvas ?: AliRtcEngine.AliRtcVideoCanvas()
        canvas.view = textureView
        canvas.renderMode = resolveRenderMode(renderMode)
        canvas.mirrorMode = resolveMirrorMode(mirror)
        val result = engine.setRemoteViewConfig(canvas, uid, track)
        videoCanvas = canvas
        boundUid = uid
        boundTrack = track
        logDebug("bindRemoteView uid=$uid trackType=$trackType renderMode=$renderMode mirror=$mirror reason=$reason result=$result")
        if (result == 0) {
            post {
                onFirstFrameRendered(emptyMap())
            }
        }
    }

    private fun detachRemoteView(reason: String) {
        logDebug("detachRemoteView uid=${boundUid ?: "null"} track=${boundTrack?.name ?: "null"} reason=$reason")
        // With no engine, the engine call is skipped, but the child views are still dropped.
        ExpoAliArtcModule.engineInstance?.let { engine ->
            clearRemoteBinding(engine, reason)
        }
        // Leaving textureView null makes ensureTextureView create and attach a new one on the next
        // bind.
        containerLayout.removeAllViews()
        textureView = null
        videoCanvas = null
    }

    private fun clearRemoteBinding(engine: AliRtcEngine, reason: String) {
        val uid = boundUid ?: return
        // Falls back to the current trackType when no track was recorded.
        val track = boundTrack ?: resolveVideoTrack(trackType)
        // A null canvas asks the engine to stop rendering this uid and track into the view.
        val result = engine.setRemoteViewConfig(null, uid, track)
        logDebug("clearRemoteBinding uid=$uid track=${track.name} reason=$reason result=$result")
        boundUid = null
        boundTrack = null
    }

    private fun ensureTextureView(engine: AliRtcEngine) {
        if (textureView != null) {
            return
        }

        // The texture view comes from the engine, so none exists until an engine is available.
        val nextTextureView = engine.createRenderTextureView(context)
        textureView = nextTextureView

        // Emptied first so the container holds only this one texture view.
        containerLayout.removeAllViews()
        containerLayout.addView(
            nextTextureView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        syncVideoLayout("ensureTextureView")
        logDebug("created SDK TextureView for remote video")
    }

    private fun rebindCurrentUid(reason: String) {
        currentUid?.let { uid -> bindRemoteView(uid, reason) }
    }

    private fun logDebug(message: String) {
        Log.d(LOG_TAG, "$LOG_PREFIX $message")
    }

    /**
     * Any value other than "screen" maps to the camera track.
     */
    private fun resolveVideoTrack(type: String): AliRtcEngine.AliRtcVideoTrack =
        when (type) {
            "screen" -> AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen
            else -> AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera
        }

    /**
     * Unknown strings fall back to Clip, the same as "crop".
     */
    private fun resolveRenderMode(renderMode: String): AliRtcEngine.AliRtcRenderMode =
        when (renderMode) {
            "crop" -> AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeClip
            "fill" -> AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill
            "stretch" -> AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeStretch
            "auto" -> AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto
            else -> AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeClip
        }

    private fun resolveMirrorMode(mirror: Boolean): AliRtcEngine.AliRtcRenderMirrorMode =
        if (mirror) {
            AliRtcEngine.AliRtcRenderMirrorMode.AliRtcRenderMirrorModeAllEnabled
        } else {
            AliRtcEngine.AliRtcRenderMirrorMode.AliRtcRenderMirrorModeAllDisable
        }

    private fun syncVideoLayout(reason: String) {
        // Nothing to size until this view has been measured to a positive size.
        if (width <= 0 || height <= 0) {
            return
        }

        val targetWidth = width
        val targetHeight = height
        // The params are normally the LinearLayout ones set in init; otherwise new ones are built
        // at the target size.
        val containerParams = containerLayout.layoutParams as? LinearLayout.LayoutParams ?: run {
            LinearLayout.LayoutParams(targetWidth, targetHeight)
        }

        if (containerParams.width != targetWidth || containerParams.height != targetHeight) {
            containerParams.width = targetWidth
            containerParams.height = targetHeight
            containerLayout.layoutParams = containerParams
        }

        // Measures and lays out the container directly only while it is still this view's child.
        if (containerLayout.parent === this) {
            containerLayout.measure(
                MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY)
            )
            containerLayout.layout(0, 0, targetWidth, targetHeight)
        }

        textureView?.let { view ->
            val textureParams = view.layoutParams as? FrameLayout.LayoutParams
                ?: FrameLayout.LayoutParams(targetWidth, targetHeight)

            if (textureParams.width != targetWidth || textureParams.height != targetHeight) {
                textureParams.width = targetWidth
                textureParams.height = targetHeight
                view.layoutParams = textureParams
            }

            // Forces the exact size at once; e.g. a 1080x608 view lays the texture view out at
            // (0,0) to (1080,608), then requestLayout asks for a normal pass too.
            view.measure(
                MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, targetWidth, targetHeight)
            view.requestLayout()
            logDebug("syncVideoLayout reason=$reason parent=${targetWidth}x$targetHeight child=${view.width}x${view.height}")
        }
    }
}
