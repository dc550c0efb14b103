/*
 * Runs RequestHelper against a NanoHTTPD server on a free local port, started and stopped around
 * each test. Depending on the path, the server answers code 0 with data, code 5 with a message, or
 * an empty body, and it records each request's method and parameters.
 */
package app.http

import analytics.session.ResponseError
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** RequestHelper's GET and POST against a server on 127.0.0.1, each outcome reaching its callback. */
@RunWith(RobolectricTestRunner::class)
class RequestHelperTest {
  private val methods = LinkedBlockingQueue<String>()
  private val server = object : NanoHTTPD("127.0.0.1", 0) {
    override fun serve(session: IHTTPSession): Response {
      methods += "${session.method} ${session.parameters}"
      if (session.method == Method.POST) session.parseBody(HashMap())
      val body = when (session.uri) {
        "/ok" -> """{"code": 0, "data": 1}"""
        "/refused" -> """{"code": 5, "msg": "bad"}"""
        else -> ""
      }
      return newFixedLengthResponse(Response.Status.OK, "application/json", body)
    }
  }

  @Before
  fun setUp() = server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)

  @After
  fun tearDown() = server.stop()

  /** Sends a request and gives what reached the callback: the JSON on success, the Throwable on error. */
  private fun send(method: HttpMethod, url: String): Any {
    // The blocking queue hands the outcome over from the callback's thread; poll waits up to 10
    // seconds, and !! fails the test if nothing arrived.
    val outcome = LinkedBlockingQueue<Any>()
    // The value holds a space and an ampersand, which must be escaped to come back as the single
    // value u 1&x.
    RequestHelper.Builder(method, url).setParams(JSONObject().put("umid", "u 1&x"))
      .setCallback(object : ResponseCallback {
        override fun onSuccess(resultCode: Int, response: JSONObject) {
          outcome += response
        }

        override fun onError(throwable: Throwable) {
          outcome += throwable
        }
      }).send()
    return outcome.poll(10, TimeUnit.SECONDS)!!
  }

  private fun url(path: String) = "http://127.0.0.1:${server.listeningPort}$path"

  @Test
  fun getAndPostReachOnSuccess() {
    assertEquals(1, (send(HttpMethod.GET, url("/ok")) as JSONObject).getInt("data"))
    // GET carries the params as its URL-encoded query
    assertEquals("GET {umid=[u 1&x]}", methods.poll())
    assertEquals(1, (send(HttpMethod.POST, url("/ok")) as JSONObject).getInt("data"))
    // These are recorded before parseBody, so they are only query parameters, and the POST sends
    // none in its URL.
    assertEquals("POST {}", methods.poll())
  }

  @Test
  fun nonOkCodeEmptyBodyAndRefusedConnectionReachOnError() {
    // A code other than 0 reaches onError, with a message that holds the code in brackets and the
    // server's msg.
    assertEquals("错误详情 [5]: bad", (send(HttpMethod.POST, url("/refused")) as Throwable).message)
    assertEquals(ResponseError.EmptyResponse.message, (send(HttpMethod.POST, url("/empty")) as Throwable).message)
    // Binds a free port and closes the socket at once, leaving a port with nothing listening, so
    // the connect fails.
    val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    assertTrue(send(HttpMethod.POST, "http://127.0.0.1:$closedPort/") is ConnectException)
  }
}
