/*
 * Builds the started host and hands it to CallsRunner, which reads examples/calls.json when the
 * calls system property is unset.
 */
package app.main

import expo.modules.kotlin.CallsRunner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start command's entry (not part of the test run): plays the calls file named by -Dcalls. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun run() {
    CallsRunner(startHost()).run(File(System.getProperty("calls", "examples/calls.json")))
  }
}
