/*
 * Checks that ForegroundTracker, as lifecycle callbacks, reports foreground only when started
 * activities go from none to one, and background only when they return to none.
 */
package app.experiment

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ForegroundTrackerTest {
  @Test
  fun reportsForegroundOnFirstStartAndBackgroundOnLastStop() {
    val heard = mutableListOf<String>()
    val tracker = ForegroundTracker()
    tracker.addListener(object : ForegroundTracker.ForegroundListener {
      override fun onForeground(warm: Boolean) {
        heard += "foreground warm=$warm"
      }

      override fun onBackground() {
        heard += "background"
      }
    })
    RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tracker)
    val first = Robolectric.buildActivity(Activity::class.java).create().start()
    val second = Robolectric.buildActivity(Activity::class.java).create().start()
    first.stop()
    second.stop()
    // Restarting after both stopped is the second foreground, so warm is true; the second
    // activity's start and the first one's stop, while another activity is still started, report
    // nothing.
    first.start()
    assertEquals(listOf("foreground warm=false", "background", "foreground warm=true"), heard)
  }
}
