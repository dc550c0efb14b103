/*
 * Runs MobileAuthTask directly on the test thread, once with an empty token and once with a
 * non-empty one, and records the callback each run reaches.
 */
package app.auth

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MobileAuthTaskTest {
  @Test
  fun runReachesOnRequestPreparedOnlyWhenPrepareAgrees() {
    val context = RuntimeEnvironment.getApplication()
    val helper = ThemeHelper.getInstance(context)
    val outcomes = mutableListOf<String>()
    val callback = object : AuthCallback {
      override fun onFailure(msg: String?) {
        outcomes += "failure"
      }

      override fun onPrepared(request: AuthRequest) {
        outcomes += "prepared ${request.type} ${request.clientId} ${request.token}"
      }
    }
    // The empty token ends in onFailure. "token-1" reaches onPrepared with a request of type
    // mobileAuth that carries the client id and the token.
    MobileAuthTask(helper, context, AuthRequest(), AuthRequest(), "client-1", "", callback).run()
    MobileAuthTask(helper, context, AuthRequest(), AuthRequest(), "client-1", "token-1", callback).run()
    assertEquals(listOf("failure", "prepared mobileAuth client-1 token-1"), outcomes)
  }
}
