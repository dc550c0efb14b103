/*
 * Feeds JSON responses to InitResponseHandler and records each callback in order. A "status" of
 * "0" must parse "info" into an InitBean, store it on the session and only then call
 * initResultSuccess. The callback checks that order by comparing references. Any other status, a
 * missing status or a null response must call initFailure with a JSON code and leave the session's
 * bean null.
 */
package app.auth

import com.rich.oauth.callback.InitResultCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitResponseHandlerTest {
  private val session = InitSession()
  private val calls = mutableListOf<String>()
  private val handler = InitResponseHandler(session, object : InitResultCallback {
    override fun initFailure(json: String?) {
      calls += "failure " + JSONObject(json!!).getInt("code")
    }

    override fun initResultSuccess(bean: InitBean?) {
      calls += "success, session updated: " + (session.initBean === bean)
    }
  })

  @Test
  fun statusZeroUpdatesSessionBeforeCallback() {
    handler.onResponse(JSONObject("""{"status":"0","msg":"ok","info":[{"appId":"a1","appSecret":"s1","serviceType":2,"rsaKey":"k1"}]}"""))
    assertEquals(listOf("success, session updated: true"), calls)
    val info = session.initBean.info.single() as InitBean.Info
    assertEquals("a1 s1 2 k1", "${info.appId} ${info.appSecret} ${info.serviceType} ${info.rsaKey}")
  }

  @Test
  fun failuresReportTheirCodes() {
    handler.onResponse(JSONObject("""{"status":"1003","msg":"bad app"}"""))
    handler.onResponse(JSONObject("""{"msg":"no status"}"""))
    handler.onResponse(null)
    // A given status is passed through as the code (1003). A missing status gives 50016 and a null
    // response 55557.
    assertEquals(listOf("failure 1003", "failure 50016", "failure 55557"), calls)
    assertNull(session.initBean)
  }
}
