/*
 * Exposes one process-wide AliRtcEngine to JavaScript as an Expo module and registers the video
 * view with its props. initialize creates the engine on first use, merges the caller's config over
 * defaults, applies profile, role, publish and subscribe settings, then attaches listeners that
 * turn SDK callbacks into module events, with enum values sent as ordinals. The engine lives in
 * the companion object under engineLock, so it is shared by every module instance and outlives
 * them; releaseEngine, which destroy calls, tears it down. joinChannel and startAudioCapture
 * create an engine if needed, while the other audio and parameter calls act only on an existing
 * one.
 */
package expo.modules.aliartc

import android.content.Context
import android.util.Log

import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngineEventListener
import com.alivc.rtc.AliRtcEngineNotify

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ExpoAliArtcModule : Module() {
  companion object {
    private const val LOG_TAG = "ExpoAliArtc"
    private const val LOG_PREFIX = "[ARTCRealtimeVideo]"
    /**
     * Application context the current engine was created with; it is set and cleared together with
     * engineInstance under engineLock.
     */
    @Volatile
    private var engineContext: Context? = null

    /**
     * Volatile, so the unlocked fast-path read in getOrCreateEngine sees writes made under
     * engineLock on other threads; the private setter limits changes to this class.
     */
    @Volatile
    var engineInstance: AliRtcEngine? = null
      private set

    /**
     * Stops capture, leaves the channel, then destroys, each inside runCatching so a throw in one
     * step neither skips the later steps nor leaves the fields set. With no engine it does
     * nothing, so a second call is harmless.
     */
    fun releaseEngine(reason: String) {
      // releaseEngine lives in the companion, so it logs through Log.d with LOG_TAG and LOG_PREFIX
      // directly instead of the instance logDebug helper.
      synchronized(engineLock) {
        val current = engineInstance
        if (current != null) {
          Log.d(LOG_TAG, "$LOG_PREFIX releaseEngine reason=$reason")
          runCatching { current.stopAudioCapture() }
          runCatching { current.leaveChannel() }
          runCatching { current.destroy(null) }
          engineInstance = null
          engineContext = null
        }
      }
    }

    /**
     * Baseline copied by initialize before caller overrides; any key the caller omits keeps the
     * value here.
     */
    private val DEFAULT_CONFIG = mapOf(
      "channelProfile" to "interactiveLive",
      "clientRole" to "interactive",
      "publishLocalAudio" to true,
      "publishLocalVideo" to false,
      "enablePubDataChannel" to true,
      "enableSubDataChannel" to true,
      "enableMediaExtensionMsg" to true,
      "subscribeAllRemoteAudio" to true,
      "subscribeAllRemoteVideo" to true,
      "autoStartAudioCapture" to true
    )

    /**
     * Single monitor shared by engine creation and release, so a create and a release never
     * interleave.
     */
    private val engineLock = Any()
  }

  /**
   * Replaced wholesale on each initialize. joinChannel reads autoStartAudioCapture from it; before
   * any initialize the map is empty and that read falls back to true.
   */
  var configMap: MutableMap<String, Any?> = mutableMapOf()

  /**
   * Double-checked creation: the fast path returns an existing engine without locking, and the
   * engine is always built from an application context rather than an activity.
   */
  private fun getOrCreateEngine(): AliRtcEngine {
    engineInstance?.let { return it }

    // Prefers the current activity's application context, then the React context's, and throws if
    // neither exists, which rejects the calling JS promise.
    val ctx = appContext.currentActivity?.applicationContext
      ?: appContext.reactContext?.applicationContext
      ?: throw IllegalStateException("Context not available")

    return synchronized(engineLock) {
      // Re-checks under the lock so two callers racing past the fast path create only one engine.
      engineInstance ?: run {
        engineContext = ctx
        AliRtcEngine.getInstance(ctx).also {
          engineInstance = it
          logDebug("created AliRtcEngine singleton with applicationContext=${ctx.javaClass.simpleName}@${System.identityHashCode(ctx)}")
        }
      }
    }
  }

  private fun logDebug(message: String) {
    Log.d(LOG_TAG, "$LOG_PREFIX $message")
  }

  private fun logWarn(message: String) {
    Log.w(LOG_TAG, "$LOG_PREFIX $message")
  }

  private fun logError(message: String, error: Throwable? = null) {
    Log.e(LOG_TAG, "$LOG_PREFIX $message", error)
  }

  /**
   * Installs an event listener, a notify listener and a volume observer on the engine. Each
   * callback logs, then calls send with an event name and a map in which null strings become ""
   * and null enums become a fixed ordinal, so JS never gets null fields.
   */
  private fun registerListeners(
    engine: AliRtcEngine,
    send: (String, Map<String, Any?>) -> Unit
  ) {
    engine.setRtcEngineEventListener(object : AliRtcEngineEventListener() {
      override fun onOccurError(error: Int, message: String?) {
        logError("onOccurError code=$error message=${message ?: ""}")
        send("onError", mapOf("code" to error, "message" to (message ?: "")))
      }

      override fun onVideoSubscribeStateChanged(
        uid: String?,
        oldState: AliRtcEngine.AliRtcSubscribeState?,
        newState: AliRtcEngine.AliRtcSubscribeState?,
        elapseSinceLastState: Int,
        channel: String?
      ) {
        logDebug(
          "onVideoSubscribeStateChanged userId=${uid ?: ""} old=${oldState?.ordinal ?: 0} " +
            "new=${newState?.ordinal ?: 0} channel=${channel ?: ""} interval=$elapseSinceLastState"
        )
        send("onVideoSubscribeStateChanged", mapOf(
          "userId" to (uid ?: ""),
          "oldState" to (oldState?.ordinal ?: 0),
          "newState" to (newState?.ordinal ?: 0),
          "interval" to elapseSinceLastState,
          "channelId" to (channel ?: "")
        ))
      }

      override fun onAudioPublishStateChanged(
        oldState: AliRtcEngine.AliRtcPublishState?,
        newState: AliRtcEngine.AliRtcPublishState?,
        elapseSinceLastState: Int,
        channel: String?
      ) {
        logDebug(
          "onAudioPublishStateChanged old=${oldState?.ordinal ?: 0} new=${newState?.ordinal ?: 0} channel=${channel ?: ""}"
        )
        send("onAudioPublishStateChanged", mapOf(
          "oldState" to (oldState?.ordinal ?: 0),
          "newState" to (newState?.ordinal ?: 0)
        ))
      }

      override fun onConnectionStatusChange(
        status: AliRtcEngine.AliRtcConnectionStatus?,
        reason: AliRtcEngine.AliRtcConnectionStatusChangeReason?
      ) {
        // Missing status or reason becomes -1 rather than 0, so it cannot be mistaken for ordinal
        // 0; a null status with a non-null reason sends status -1.
        logDebug("onConnectionStatusChange status=${status?.ordinal ?: -1} reason=${reason?.ordinal ?: -1}")
        send("onConnectionStatusChange", mapOf(
          "status" to (status?.ordinal ?: -1),
          "reason" to (reason?.ordinal ?: -1)
        ))
      }

      override fun onJoinChannelResult(result: Int, channel: String?, userId: String?, elapsed: Int) {
        logDebug("onJoinChannelResult result=$result channel=${channel ?: ""} userId=${userId ?: ""} elapsed=$elapsed")
        send("onJoinChannelResult", mapOf(
          "result" to result,
          "channel" to (channel ?: ""),
          "userId" to (userId ?: ""),
          "elapsed" to elapsed
        ))
      }

      override fun onLeaveChannelResult(result: Int, stats: AliRtcEngine.AliRtcStats?) {
        logDebug("onLeaveChannelResult result=$result")
        send("onLeaveChannelResult", mapOf("result" to result))
      }

      override fun onNetworkQualityChanged(
        uid: String?,
        up: AliRtcEngine.AliRtcNetworkQuality?,
        down: AliRtcEngine.AliRtcNetworkQuality?
      ) {
        logDebug(
          "onNetworkQualityChanged userId=${uid ?: ""} up=${up?.ordinal ?: 0} down=${down?.ordinal ?: 0}"
        )
        send("onNetworkQuality", mapOf(
          "upQuality" to (up?.ordinal ?: 0),
          "downQuality" to (down?.ordinal ?: 0)
        ))
      }
    })

    engine.setRtcEngineNotify(object : AliRtcEngineNotify() {
      override fun onRemoteUserOnLineNotify(uid: String?, elapsed: Int) {
        logDebug("onRemoteUserOnLineNotify userId=${uid ?: ""} elapsed=$elapsed")
        send("onRemoteUserOnline", mapOf(
          "userId" to (uid ?: ""),
          "elapsed" to elapsed
        ))
      }

      override fun onRemoteUserOffLineNotify(uid: String?, reason: AliRtcEngine.AliRtcUserOfflineReason?) {
        logDebug("onRemoteUserOffLineNotify userId=${uid ?: ""} reason=${reason?.ordinal ?: 0}")
        // A null or blank uid skips the renderer removal, but the offline event is still sent with
        // userId "".
        uid?.ifBlank { null }?.let { resolvedUid ->
          AliRtcRemoteVideoRendererStore.removeRenderer(resolvedUid)
        }
        send("onRemoteUserOffline", mapOf(
          "userId" to (uid ?: ""),
          "reason" to (reason?.ordinal ?: 0)
        ))
      }

      override fun onRemoteTrackAvailableNotify(
        uid: String?,
        audioTrack: AliRtcEngine.AliRtcAudioTrack?,
        videoTrack: AliRtcEngine.AliRtcVideoTrack?
      ) {
        logDebug(
          "onRemoteTrackAvailableNotify userId=${uid ?: ""} audioTrack=${audioTrack?.ordinal ?: 0} videoTrack=${videoTrack?.ordinal ?: 0}"
        )
        send("onRemoteTrackAvailable", mapOf(
          "userId" to (uid ?: ""),
          "audioTrack" to (audioTrack?.ordinal ?: 0),
          "videoTrack" to (videoTrack?.ordinal ?: 0)
        ))
        // The availability event is already sent; subscription changes happen only for a non-blank
        // uid.
        val remoteUid = uid?.ifBlank { null } ?: return
        when (videoTrack) {
          AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera -> {
            val result = engine.subscribeRemoteVideoStream(remoteUid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera, true)
            logDebug("subscribeRemoteVideoStream camera userId=$remoteUid result=$result")
          }
          AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen -> {
            val result = engine.subscribeRemoteVideoStream(remoteUid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen, true)
            logDebug("subscribeRemoteVideoStream screen userId=$remoteUid result=$result")
          }
          // Both tracks are subscribed with two separate calls, camera first, each result logged.
          AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth -> {
            val cameraResult = engine.subscribeRemoteVideoStream(remoteUid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera, true)
            val screenResult = engine.subscribeRemoteVideoStream(remoteUid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen, true)
            logDebug("subscribeRemoteVideoStream both userId=$remoteUid cameraResult=$cameraResult screenResult=$screenResult")
          }
          // No video tracks means both tracks are unsubscribed and the uid's renderer is removed;
          // a null track matches no branch and changes nothing.
          AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo -> {
            val cameraResult = engine.subscribeRemoteVideoStream(remoteUid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera, false)
            val screenResult = engine.subscribeRemoteVideoStream(remoteUid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen, false)
            logDebug("unsubscribeRemoteVideoStream userId=$remoteUid cameraResult=$cameraResult screenResult=$screenResult")
            AliRtcRemoteVideoRendererStore.removeRenderer(remoteUid)
          }
          else -> {}
        }
      }

      override fun onFirstRemoteVideoFrameDrawn(
        uid: String?,
        videoTrack: AliRtcEngine.AliRtcVideoTrack?,
        width: Int,
        height: Int,
        elapsed: Int
      ) {
        logDebug(
          "onFirstRemoteVideoFrameDrawn userId=${uid ?: ""} videoTrack=${videoTrack?.ordinal ?: 0} size=${width}x$height elapsed=$elapsed"
        )
        send("onFirstRemoteVideoFrameDrawn", mapOf(
          "userId" to (uid ?: ""),
          "videoTrack" to (videoTrack?.ordinal ?: 0),
          "width" to width,
          "height" to height,
          "elapsed" to elapsed
        ))
      }

      override fun onDataChannelMessage(uid: String?, msg: AliRtcEngine.AliRtcDataChannelMsg?) {
        // Payload bytes are decoded as UTF-8, so malformed sequences become replacement
        // characters; a null message or data gives "".
        val text = msg?.data?.let { String(it, Charsets.UTF_8) } ?: ""
        logDebug("onDataChannelMessage userId=${uid ?: ""} bytes=${msg?.data?.size ?: 0} textLength=${text.length}")
        send("onDataChannelMessage", mapOf(
          "uid" to (uid ?: ""),
          "data" to text
        ))
      }

      override fun onMediaExtensionMsgReceived(uid: String?, payloadType: Int, message: ByteArray?) {
        val text = message?.let { String(it, Charsets.UTF_8) } ?: ""
        logDebug("onMediaExtensionMsgReceived userId=${uid ?: ""} payloadType=$payloadType bytes=${message?.size ?: 0} textLength=${text.length}")
        // Uses the key "uid" like onDataChannelMessage, not "userId", and does not forward
        // payloadType.
        send("onMediaExtensionMessage", mapOf(
          "uid" to (uid ?: ""),
          "data" to text
        ))
      }

      override fun onAuthInfoExpired() {
        logWarn("onAuthInfoExpired")
        send("onAuthInfoExpired", emptyMap())
      }

      override fun onBye(reason: Int) {
        logWarn("onBye code=$reason")
        send("onBye", mapOf("code" to reason))
      }
    })

    engine.registerAudioVolumeObserver(object : AliRtcEngine.AliRtcAudioVolumeObserver() {
      override fun onAudioVolume(list: MutableList<AliRtcEngine.AliRtcAudioVolume>?, totalVolume: Int) {
        // A null or empty report sends no event at all.
        if (list.isNullOrEmpty()) return
        // A null user id is reported as "0", and speechState is true only when mSpeechstate equals
        // 1.
        val volumes = list.map {
          mapOf(
            "uid" to (it.mUserId ?: "0"),
            "volume" to it.mVolume,
            "speechState" to (it.mSpeechstate == 1)
          )
        }
        send("onAudioVolume", mapOf(
          "volumes" to volumes,
          "totalVolume" to totalVolume
        ))
      }

      override fun onActiveSpeaker(userId: String?) {
        logDebug("onActiveSpeaker uid=${userId ?: "0"}")
        send("onActiveSpeaker", mapOf("uid" to (userId ?: "0")))
      }
    })
  }

  /**
   * Maps each JS-facing function, the view and the event names onto the engine held in the
   * companion object.
   */
  override fun definition() = ModuleDefinition {
    Name("ExpoAliArtcModule")

    // Every name passed to sendEvent in this module, directly or through registerListeners,
    // appears in this list.
    Events(
      "onRemoteUserOnline",
      "onRemoteUserOffline",
      "onRemoteTrackAvailable",
      "onVideoSubscribeStateChanged",
      "onFirstRemoteVideoFrameDrawn",
      "onAudioPublishStateChanged",
      "onDataChannelMessage",
      "onMediaExtensionMessage",
      "onBye",
      "onAuthInfoExpired",
      "onNetworkQuality",
      "onJoinChannelResult",
      "onLeaveChannelResult",
      "onConnectionStatusChange",
      "onAudioVolume",
      "onActiveSpeaker",
      "onError"
    )

    View(AliArtcVideoView::class) {
      UseCSSProps()
      Events("onFirstFrameRendered")

      // Each prop is passed straight to the view; uid may be null.
      Prop("uid") { view: AliArtcVideoView, uid: String? -> view.setRemoteUid(uid) }
      Prop("trackType") { view: AliArtcVideoView, type: String -> view.setTrackType(type) }
      Prop("renderMode") { view: AliArtcVideoView, mode: String -> view.setRenderMode(mode) }
      Prop("mirror") { view: AliArtcVideoView, mirror: Boolean -> view.setMirror(mirror) }
    }

    // May be called again: it reuses the existing engine, rebuilds configMap from defaults and
    // reapplies every setting.
    AsyncFunction("initialize") { config: Map<String, Any?>? ->
      val engine = getOrCreateEngine()

      // Example: config {"clientRole":"live"} gives the defaults with clientRole replaced; a null
      // config leaves the defaults only.
      configMap = DEFAULT_CONFIG.toMutableMap()
      config?.forEach { (k, v) -> configMap[k] = v }

      // Values of the wrong type fall back through as?, so "publishLocalAudio":"yes" ends up as
      // true.
      val channelProfile = configMap["channelProfile"] as? String ?: "interactiveLive"
      val clientRole = configMap["clientRole"] as? String ?: "interactive"
      val publishLocalAudio = configMap["publishLocalAudio"] as? Boolean ?: true
      val publishLocalVideo = configMap["publishLocalVideo"] as? Boolean ?: false
      val enablePubDataChannel = configMap["enablePubDataChannel"] as? Boolean ?: true
      val enableSubDataChannel = configMap["enableSubDataChannel"] as? Boolean ?: true
      val subscribeAllRemoteAudio = configMap["subscribeAllRemoteAudio"] as? Boolean ?: true
      val subscribeAllRemoteVideo = configMap["subscribeAllRemoteVideo"] as? Boolean ?: true
      val autoStartAudioCapture = configMap["autoStartAudioCapture"] as? Boolean ?: true

      logDebug(
        "initialize channelProfile=$channelProfile clientRole=$clientRole " +
          "publishLocalAudio=$publishLocalAudio publishLocalVideo=$publishLocalVideo " +
          "enablePubDataChannel=$enablePubDataChannel enableSubDataChannel=$enableSubDataChannel " +
          "subscribeAllRemoteAudio=$subscribeAllRemoteAudio subscribeAllRemoteVideo=$subscribeAllRemoteVideo " +
          "autoStartAudioCapture=$autoStartAudioCapture"
      )
      // Only the exact string "communication" selects the communication profile; any other value,
      // typos included, gives interactive live.
      engine.setChannelProfile(if (channelProfile == "communication")
        AliRtcEngine.AliRTCSdkChannelProfile.AliRTCSdkCommunication
      else
        AliRtcEngine.AliRTCSdkChannelProfile.AliRTCSdkInteractiveLive)

      // Only "live" selects the live role; every other string gives interactive.
      engine.setClientRole(if (clientRole == "live")
        AliRtcEngine.AliRTCSdkClientRole.AliRTCSdkLive
      else
        AliRtcEngine.AliRTCSdkClientRole.AliRTCSdkInteractive)

      // 配置阶段先设置 publish 与数据通道偏好，再设置默认订阅与当前订阅。
      engine.publishLocalAudioStream(publishLocalAudio)
      engine.publishLocalVideoStream(publishLocalVideo)

      // 数据通道开关通过 parameter 设置。
      val featureConfig = "{\"data\":{\"enablePubDataChannel\":$enablePubDataChannel,\"enableSubDataChannel\":$enableSubDataChannel}}"
      // With pub true and sub false the payload is
      // {"data":{"enablePubDataChannel":true,"enableSubDataChannel":false}}; the result code is
      // logged, not checked.
      val paramResult = engine.setParameter(featureConfig)
      logDebug("setParameter result=$paramResult payload=$featureConfig")

      // Sets both the default for streams that appear later and the current subscription state,
      // using the same flag for each.
      engine.setDefaultSubscribeAllRemoteAudioStreams(subscribeAllRemoteAudio)
      engine.setDefaultSubscribeAllRemoteVideoStreams(subscribeAllRemoteVideo)
      engine.subscribeAllRemoteAudioStreams(subscribeAllRemoteAudio)
      engine.subscribeAllRemoteVideoStreams(subscribeAllRemoteVideo)
      logDebug("subscribe defaults applied audio=$subscribeAllRemoteAudio video=$subscribeAllRemoteVideo")

      // Runs after all settings are applied, and again on every initialize call against the same
      // engine.
      registerListeners(engine) { name, payload ->
        sendEvent(name, payload)
      }
      logDebug("initialize completed")
    }

    // Rejects with the original exception after emitting failure events, so JS sees both the
    // events and the rejected promise.
    AsyncFunction("joinChannel") { token: String, userId: String? ->
      val engine = getOrCreateEngine()
      // A blank userId is treated as absent, so "" and "  " both become null.
      val normalizedUserId = userId?.takeIf { it.isNotBlank() }
      try {
        logDebug("joinChannel requested userId=${normalizedUserId ?: "null"} tokenLength=${token.length}")
        val autoStartAudioCapture = configMap["autoStartAudioCapture"] as? Boolean ?: true
        // Capture starts before the join; an exception there is handled by the same catch as a
        // join failure.
        if (autoStartAudioCapture) {
          logDebug("startAudioCapture before join")
          engine.startAudioCapture()
          logDebug("startAudioCapture completed")
        }
        if (normalizedUserId != null) {
          logWarn("ignoring explicit join userId=$normalizedUserId and using token-bound userId instead")
        }
        engine.joinChannel(
          token,
          null,
          null,
          normalizedUserId
        )
        logDebug("joinChannel invoked on SDK with token-bound userId")
      } catch (e: Exception) {
        logError("joinChannel failed for requestedUserId=${normalizedUserId ?: "null"}: ${e.message}", e)
        // Failure events mirror the SDK callback shapes, with result -1, an empty channel and
        // elapsed 0.
        sendEvent("onJoinChannelResult", mapOf(
          "result" to -1,
          "channel" to "",
          "userId" to (normalizedUserId ?: ""),
          "elapsed" to 0
        ))
        sendEvent("onError", mapOf("code" to -1, "message" to (e.message ?: "")))
        // Rethrown after the events so the promise still rejects.
        throw e
      }
    }

    // Does not create an engine. An engine answers through its onLeaveChannelResult callback;
    // with no engine the result event with 0 is sent here.
    AsyncFunction("leaveChannel") {
      logDebug("leaveChannel requested")
      if (engineInstance?.leaveChannel() == null) {
        sendEvent("onLeaveChannelResult", mapOf("result" to 0))
      }
    }

    AsyncFunction("startAudioCapture") {
      logDebug("startAudioCapture requested from JS")
      // Unlike stopAudioCapture, this creates the engine when none exists.
      getOrCreateEngine().startAudioCapture()
    }

    AsyncFunction("stopAudioCapture") {
      logDebug("stopAudioCapture requested from JS")
      // Does nothing when no engine exists.
      engineInstance?.stopAudioCapture()
    }

    AsyncFunction("muteLocalMic") { mute: Boolean ->
      logDebug("muteLocalMic mute=$mute")
      // Does nothing without an engine; the default mute mode is always used.
      engineInstance?.muteLocalMic(mute, AliRtcEngine.AliRtcMuteLocalAudioMode.AliRtcMuteAudioModeDefault)
    }

    AsyncFunction("destroy") {
      logDebug("destroy requested")
      // The engine is released before the renderer store is cleared; a later initialize creates a
      // fresh engine through getOrCreateEngine.
      releaseEngine("explicit destroy")
      AliRtcRemoteVideoRendererStore.clear()
    }

    AsyncFunction("enableAudioVolumeIndication") { interval: Int, smooth: Int, reportVad: Int ->
      engineInstance?.enableAudioVolumeIndication(interval, smooth, reportVad)?.also {
        logDebug("enableAudioVolumeIndication interval=$interval smooth=$smooth reportVad=$reportVad result=$it")
      } ?: -1
    }

    // Same pattern: the SDK result code, or -1 when no engine exists.
    AsyncFunction("setParameter") { payload: String ->
      engineInstance?.setParameter(payload) ?: -1
    }

    AsyncFunction("invokeMethod") { method: String, argumentsMap: Map<String, Any?> ->
      null
    }

    // The engine stays in the companion object, so a module teardown leaves it, and any channel it
    // joined, running.
    OnDestroy {
      logDebug("module OnDestroy - keep app singleton engine alive")
    }
  }
}
