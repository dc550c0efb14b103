/*
 * Checks that ExperimentUpdateTimer refetches experiments when its interval ends. The server is
 * given a file that the test rewrites from red to green after the first load is cached, and then
 * the looper clock moves to 59 and then 60 seconds.
 */
package app.experiment

import abtest.ABTestConfig
import abtest.ABTestSdk
import app.handler.HandlerHolder
import experimentserver.ExperimentServer
import fi.iki.elonen.NanoHTTPD
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExperimentUpdateTimerTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * Builds a one-experiment list whose single STRING variable color holds the given value.
   */
  private fun experiments(color: String) =
    """[{"experiment_id": "12", "experiment_group_id": "3", "variables": [{"name": "color", "type": "STRING", "value": "$color"}]}]"""

  /**
   * Polls the cached color until it equals expected or time runs out, and returns the last value
   * read, so a timeout gives the old value.
   */
  private fun cachedColorWithin(ms: Long, expected: String): Any? {
    val deadline = System.currentTimeMillis() + ms
    var value: Any? = null
    while (System.currentTimeMillis() < deadline) {
      value = ExperimentCacheManager.getInstance().getExperimentVariableValue("color", "none").value
      if (value == expected) break
      Thread.sleep(20)
    }
    return value
  }

  @Test
  fun requestsAgainAfterItsInterval() {
    val file = folder.newFile("experiments.json").apply { writeText(experiments("red")) }
    val server = ExperimentServer(0, file).apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
    try {
      ABTestSdk.initialize(RuntimeEnvironment.getApplication(), ABTestConfig("http://127.0.0.1:${server.listeningPort}/"))
      assertEquals("red", cachedColorWithin(10_000, "red"))
      file.writeText(experiments("green"))
      val timer = ExperimentUpdateTimer.getInstance()
      timer.start(60_000)
      val looper = shadowOf(HandlerHolder.get().looper)
      looper.idleFor(Duration.ofSeconds(59))
      // Waits only 300 ms of real time: at 59 seconds no refetch is due, so the cache must still
      // say red.
      assertEquals("red", cachedColorWithin(300, "green"))
      looper.idleFor(Duration.ofSeconds(1))
      assertEquals("green", cachedColorWithin(10_000, "green"))
      timer.stop()
    } finally {
      server.stop()
    }
  }
}
