/*
 * Checks that failed experiment loads are retried every 30 seconds. A local server counts requests
 * and always answers code 5, a failure, and each 30-second advance of the shared handler's looper
 * must add exactly one attempt.
 */
package app.experiment

import abtest.ABTestConfig
import abtest.ABTestSdk
import app.handler.HandlerHolder
import fi.iki.elonen.NanoHTTPD
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ExperimentLoaderTest {
  private val attempts = AtomicInteger()
  private val server = object : NanoHTTPD("127.0.0.1", 0) {
    override fun serve(session: IHTTPSession): Response {
      session.parseBody(HashMap())
      attempts.incrementAndGet()
      return newFixedLengthResponse(Response.Status.OK, "application/json", """{"code": 5, "msg": "busy"}""")
    }
  }

  /** Waits, up to a deadline, until the expected attempts have failed and posted their retry. */
  private fun attemptsAfterSettling(expected: Int): Int {
    val looper = shadowOf(HandlerHolder.get().looper)
    val deadline = System.currentTimeMillis() + 10_000
    // Waits until the count has arrived and a retry has been posted, a zero next-task time meaning
    // none is scheduled yet; after 10 seconds it returns the count anyway.
    while ((attempts.get() < expected || looper.nextScheduledTaskTime == Duration.ZERO) && System.currentTimeMillis() < deadline) {
      Thread.sleep(20)
    }
    return attempts.get()
  }

  @Test
  fun failedLoadsAreRetriedThirtySecondsApart() {
    server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
    try {
      // Drops tasks left on the shared handler by earlier tests, so idleFor runs only retries
      // posted after this initialize.
      HandlerHolder.get().removeCallbacksAndMessages(null)
      ABTestSdk.initialize(RuntimeEnvironment.getApplication(), ABTestConfig("http://127.0.0.1:${server.listeningPort}/"))
      val looper = shadowOf(HandlerHolder.get().looper)
      assertEquals(1, attemptsAfterSettling(1))
      looper.idleFor(Duration.ofSeconds(30))
      assertEquals(2, attemptsAfterSettling(2))
      looper.idleFor(Duration.ofSeconds(30))
      assertEquals(3, attemptsAfterSettling(3))
    } finally {
      server.stop()
    }
  }
}
