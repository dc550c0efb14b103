/*
 * Checks the two device-id clients against services faked through Robolectric's bind shadow. Each
 * fake binder answers one transaction code, either with an id string or with a written exception.
 * getDeviceId blocks, so fetch runs it on a worker thread while the test thread idles the main
 * looper, where the service connection is delivered. A success must return the id, and a failure
 * or an unbindable service must return an empty string. No path may leave a bound connection
 * behind.
 */
package app.auth

import android.content.ComponentName
import android.os.Binder
import android.os.Looper
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DeviceIdProviderTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Component names the clients bind to; each fake is registered under one of them.
   */
  private val did = ComponentName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService")
  private val zui = ComponentName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService")

  /** The device's id service: answers transaction [code] with [id], or with an exception when it is null. */
  private fun bindTo(component: ComponentName, code: Int, id: String?) =
    shadowOf(app).setComponentNameAndServiceForBindService(component, object : Binder() {
      override fun onTransact(transaction: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Other codes return false, so only the client's expected transaction gets an answer.
        if (transaction != code) return false
        // The reply follows the AIDL parcel layout: the exception header comes first, then the
        // string.
        if (id == null) reply!!.writeException(SecurityException("denied")) else reply!!.run { writeNoException(); writeString(id) }
        return true
      }
    })

  /** Calls getDeviceId off the main thread, as it must be, while the main looper delivers the connection. */
  private fun fetch(provider: DeviceIdProvider): String {
    // Submits the blocking read to a separate thread.
    val future = Executors.newSingleThreadExecutor().submit(Callable { provider.deviceId })
    // Idles the main looper every 5 ms until the future completes; without this, the connection
    // would never be delivered to the client.
    while (!future.isDone) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return future.get()
  }

  @Test
  fun clientsReturnIdFromBoundService() {
    // Transaction code 3 for one client and 1 for the other are the ones each client sends, since
    // the ids come back.
    bindTo(did, 3, "did-1")
    assertEquals("did-1", fetch(DidServiceProvider(app)))
    bindTo(zui, 1, "zui-1")
    assertEquals("zui-1", fetch(ZuiDeviceIdClient(app)))
    assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
  }

  @Test
  fun failuresGiveEmptyAndUnbind() {
    // A null id makes the fake write a SecurityException. The client turns it into an empty string
    // and still unbinds.
    bindTo(did, 3, null)
    assertEquals("", fetch(DidServiceProvider(app)))
    assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    // Unbindable components make binding fail outright, and both clients still return an empty
    // string.
    shadowOf(app).declareComponentUnbindable(did)
    shadowOf(app).declareComponentUnbindable(zui)
    assertEquals("", fetch(DidServiceProvider(app)))
    assertEquals("", fetch(ZuiDeviceIdClient(app)))
  }
}
