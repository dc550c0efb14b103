/*
 * Checks the PCM stream player module by listening for data written to Robolectric's shadow
 * AudioTrack. setUp adds the listener before the host starts and tearDown removes it after the
 * host is destroyed, so every write during a test is captured with its AudioFormat. Playback runs
 * on its own thread, so tests poll with waitFor while idling the host. State changes are read in
 * order from onPlaybackStateChange events.
 */
package expo.modules.pcmstreamplayer

import android.media.AudioFormat
import app.main.startHost
import expo.modules.kotlin.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PcmStreamPlayerModuleTest {
  /**
   * A concurrent list, because the playback thread appends while the test thread reads.
   */
  private val written = CopyOnWriteArrayList<Pair<List<Byte>, AudioFormat>>()
  private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format -> written += data.toList() to format }
  private lateinit var host: ModuleHost
  private val config = mapOf("sampleRate" to 16000, "channels" to 2, "bitsPerSample" to 16)

  @Before
  fun setUp() {
    ShadowAudioTrack.addAudioDataListener(listener)
    host = startHost()
  }

  @After
  fun tearDown() {
    host.destroy()
    ShadowAudioTrack.removeAudioDataListener(listener)
  }

  /**
   * Every call must settle without rejection, and the failure message shows the result.
   */
  private fun call(function: String, vararg args: Any?): Any? =
    host.call("PcmStreamPlayerModule", function, *args).also { assertTrue(it.toString(), it.settled && !it.rejected) }.value

  private fun events(name: String) = host.events.filter { it.name == name }

  private fun states() = events("onPlaybackStateChange").map { it.body!!["state"] }

  private fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    // Idles the host in 20 ms steps for up to 5 s, and the final assert reports a condition still
    // false at the deadline.
    while (!condition() && System.currentTimeMillis() < deadline) host.idleFor(20)
    assertTrue(condition())
  }

  @Test
  fun writeWithDefaultFormatReachesTheTrack() {
    // An empty config gives the default format checked at the end: 24000 Hz, mono, 16-bit.
    call("initialize", emptyMap<String, Any>())
    call("write", listOf(1, 2, 3, 4))
    // bufferedBytes counts the four bytes just written.
    assertEquals(4, events("onBufferProgress").single().body!!["bufferedBytes"])
    // initialize sends idle, and the first write moves the state to playing.
    assertEquals(listOf("idle", "playing"), states())
    assertEquals("playing", call("getState"))
    waitFor { written.isNotEmpty() }
    val (bytes, format) = written.single()
    assertEquals(listOf<Byte>(1, 2, 3, 4), bytes)
    assertEquals(24000, format.sampleRate)
    assertEquals(AudioFormat.CHANNEL_OUT_MONO, format.channelMask)
    assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.encoding)
  }

  @Test
  fun pauseAndResume() {
    call("initialize", config)
    call("pause")
    assertEquals("paused", call("getState"))
    call("resume")
    assertEquals("playing", call("getState"))
    // pause and resume each send a state event after the idle from initialize.
    assertEquals(listOf("idle", "paused", "playing"), states())
  }

  @Test
  fun finishStreamCompletesOnceQueueDrains() {
    call("initialize", config)
    call("pause")
    call("write", listOf(5, 6))
    call("finishStream")
    // While paused, finishStream does not complete even after 300 ms, because the queued bytes
    // have not been played.
    host.idleFor(300)
    assertTrue(events("onPlaybackCompleted").isEmpty())
    call("resume")
    waitFor { events("onPlaybackCompleted").isNotEmpty() }
    // The two bytes queued before finishStream are written in one chunk once playback resumes.
    assertEquals(listOf<Byte>(5, 6), written.single().first)
    assertEquals("idle", states().last())
    assertEquals("idle", call("getState"))
  }

  @Test
  fun stopCompletesAtOnce() {
    call("initialize", config)
    call("stop")
    // stop sends its completion at once, with no draining to wait for.
    assertEquals(1, events("onPlaybackCompleted").size)
    assertEquals("idle", states().last())
    assertEquals("idle", call("getState"))
  }

  @Test
  fun initializeAgainReleasesTheEarlierPlayer() {
    // Counts live threads by the name the player gives its playback thread.
    val playbackThreads = { Thread.getAllStackTraces().keys.count { it.name == "PcmPlayback" && it.isAlive } }
    val before = playbackThreads()
    call("initialize", config)
    call("initialize", config)
    // The second initialize leaves one more thread than before, not two, so the first player's
    // thread has ended.
    assertEquals(before + 1, playbackThreads())
  }

  @Test
  fun destroyLeavesIdleAndDropsLaterWrites() {
    call("initialize", config)
    call("destroy")
    assertEquals("idle", call("getState"))
    call("write", listOf(7, 8))
    host.idleFor(300)
    // After destroy, a write reaches no track.
    assertTrue(written.isEmpty())
  }
}
