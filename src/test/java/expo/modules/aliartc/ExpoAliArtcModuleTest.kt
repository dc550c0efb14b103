/*
 * Exercises the module's functions and engine callbacks against the AliRtcEngine held in
 * ExpoAliArtcModule.engineInstance, a static that outlives one call. Most tests call initialize to
 * create the engine, and tearDown calls destroy so the next test begins without one. Results are
 * checked on the engine's recorded state and on the events the module sends, filtered by this
 * module as source. Calls that need an engine return -1 when none exists, while leaveChannel still
 * answers.
 */
package expo.modules.aliartc

import app.main.startHost
import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngine.AliRtcVideoTrack
import expo.modules.kotlin.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpoAliArtcModuleTest {
  private val module = "ExpoAliArtcModule"
  // Base64 of {"channelId":"room1","userId":"user1"}
  private val token = "eyJjaGFubmVsSWQiOiJyb29tMSIsInVzZXJJZCI6InVzZXIxIn0="
  private lateinit var host: ModuleHost

  @Before
  fun setUp() {
    host = startHost()
  }

  @After
  fun tearDown() {
    host.call(module, "destroy")
    host.destroy()
  }

  /**
   * Fails with a null error when called before initialize or after destroy.
   */
  private fun engine(): AliRtcEngine = ExpoAliArtcModule.engineInstance!!

  /**
   * Bodies of one event name in the order they were sent, so last() is the newest.
   */
  private fun events(name: String) = host.events.filter { it.source == module && it.name == name }.map { it.body }

  @Test
  fun initializeAppliesDefaultsThenOverrides() {
    // A null options map gives the defaults read below.
    assertFalse(host.call(module, "initialize", null).rejected)
    val engine = engine()
    assertEquals(AliRtcEngine.AliRTCSdkChannelProfile.AliRTCSdkInteractiveLive, engine.channelProfile)
    assertEquals(AliRtcEngine.AliRTCSdkClientRole.AliRTCSdkInteractive, engine.clientRole)
    assertTrue(engine.publishLocalAudio)
    assertFalse(engine.publishLocalVideo)
    assertTrue(engine.defaultSubscribeAllRemoteVideo && engine.subscribeAllRemoteAudio)
    // The data channel settings reach the engine as a parameter string, and last() reads the one
    // this call set.
    assertEquals("{\"data\":{\"enablePubDataChannel\":true,\"enableSubDataChannel\":true}}", engine.parameters.last())

    // Only the listed options change; enablePubDataChannel keeps its default true in the new
    // string.
    host.call(module, "initialize", mapOf("channelProfile" to "communication", "clientRole" to "live", "enableSubDataChannel" to false))
    // A second initialize keeps the same engine and reapplies the settings to it.
    assertSame(engine, engine())
    assertEquals(AliRtcEngine.AliRTCSdkChannelProfile.AliRTCSdkCommunication, engine.channelProfile)
    assertEquals(AliRtcEngine.AliRTCSdkClientRole.AliRTCSdkLive, engine.clientRole)
    assertEquals("{\"data\":{\"enablePubDataChannel\":true,\"enableSubDataChannel\":false}}", engine.parameters.last())
  }

  @Test
  fun joinChannelStartsCaptureAndAnswers() {
    host.call(module, "initialize", null)
    assertFalse(host.call(module, "joinChannel", token, null).rejected)
    assertTrue(engine().audioCaptureStarted)
    // The elapsed field varies between runs, so each body has it overwritten with 0 before
    // comparing; channel and userId come from the token.
    assertEquals(listOf(mapOf("result" to 0, "channel" to "room1", "userId" to "user1", "elapsed" to 0)),
      events("onJoinChannelResult").map { it!! + ("elapsed" to 0) })

    // An unparseable token rejects, and the userId in the failure event comes from the second
    // argument.
    val failed = host.call(module, "joinChannel", "not a token", "user9")
    assertTrue(failed.rejected)
    assertEquals(-1, events("onJoinChannelResult").last()!!["result"])
    assertEquals("user9", events("onJoinChannelResult").last()!!["userId"])
    assertEquals(-1, events("onError").single()!!["code"])
    // onError is sent after the failed result event.
    assertEquals("onError", host.events.last().name)
  }

  @Test
  fun remoteUserCallbacksArriveAsEvents() {
    host.call(module, "initialize", null)
    val engine = engine()
    val notify = engine.rtcEngineNotify
    notify.onRemoteUserOnLineNotify("user2", 7)
    assertEquals(mapOf("userId" to "user2", "elapsed" to 7), events("onRemoteUserOnline").single())

    notify.onRemoteTrackAvailableNotify("user2", null, AliRtcVideoTrack.AliRtcVideoTrackBoth)
    // A Both track turns on the subscriptions for camera and screen, each under a "uid/track" key.
    assertEquals(true, engine.remoteVideoSubscriptions["user2/AliRtcVideoTrackCamera"])
    assertEquals(true, engine.remoteVideoSubscriptions["user2/AliRtcVideoTrackScreen"])
    // The event carries the track as a number, here 3 for AliRtcVideoTrackBoth.
    assertEquals(3, events("onRemoteTrackAvailable").single()!!["videoTrack"])

    // Creates a renderer for user2 so the No track below can be seen to release it.
    val renderer = AliRtcRemoteVideoRendererStore.getOrCreateRenderer("user2")
    notify.onRemoteTrackAvailableNotify("user2", null, AliRtcVideoTrack.AliRtcVideoTrackNo)
    assertEquals(false, engine.remoteVideoSubscriptions["user2/AliRtcVideoTrackCamera"])
    assertEquals(false, engine.remoteVideoSubscriptions["user2/AliRtcVideoTrackScreen"])
    // Losing all video drops the renderer from the store and releases it.
    assertNull(AliRtcRemoteVideoRendererStore.getRenderer("user2"))
    assertTrue(renderer.isReleased)

    notify.onRemoteUserOffLineNotify(null, null)
    // Null arguments arrive as an empty userId and a reason of 0.
    assertEquals(mapOf("userId" to "", "reason" to 0), events("onRemoteUserOffline").single())
    engine.audioVolumeObserver.onAudioVolume(mutableListOf(), 10)
    // An empty volume list sends no onAudioVolume event.
    assertTrue(events("onAudioVolume").isEmpty())
  }

  @Test
  fun leaveChannelAnswersWithOrWithoutEngine() {
    // Without an engine, leaveChannel still resolves and sends a result of 0, and it does not
    // create an engine.
    assertFalse(host.call(module, "leaveChannel").rejected)
    assertNull(ExpoAliArtcModule.engineInstance)
    assertEquals(listOf(mapOf("result" to 0)), events("onLeaveChannelResult"))

    host.call(module, "initialize", null)
    host.call(module, "joinChannel", token, null)
    host.call(module, "leaveChannel")
    assertNull(engine().channel)
    // The second leave, made with an engine, clears its channel and sends a second result event.
    assertEquals(2, events("onLeaveChannelResult").size)
  }

  @Test
  fun volumeIndicationAndParameterNeedAnEngine() {
    // Both calls return -1 before initialize instead of rejecting.
    assertEquals(-1, host.call(module, "enableAudioVolumeIndication", 300, 3, 1).value)
    assertEquals(-1, host.call(module, "setParameter", "{}").value)

    host.call(module, "initialize", null)
    assertEquals(0, host.call(module, "enableAudioVolumeIndication", 300, 3, 1).value)
    assertEquals(300, engine().volumeIndicationInterval)
    assertEquals(0, host.call(module, "setParameter", "{\"audio\":{}}").value)
  }

  @Test
  fun destroyReleasesEngineAndRenderers() {
    host.call(module, "initialize", null)
    host.call(module, "joinChannel", token, null)
    val engine = engine()
    val renderer = AliRtcRemoteVideoRendererStore.getOrCreateRenderer("user3")

    // Destroy stops the capture started by joinChannel, destroys the engine, clears the static and
    // releases every stored renderer.
    host.call(module, "destroy")
    assertNull(ExpoAliArtcModule.engineInstance)
    assertTrue(engine.destroyed)
    assertFalse(engine.audioCaptureStarted)
    assertTrue(renderer.isReleased)
    assertNull(AliRtcRemoteVideoRendererStore.getRenderer("user3"))
  }
}
