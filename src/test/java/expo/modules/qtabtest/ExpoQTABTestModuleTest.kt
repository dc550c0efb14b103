/*
 * Runs the A/B test module against a local ExperimentServer that serves experiments.json from a
 * temporary folder. setUp clears the SDK's static instance, writes one experiment holding four
 * typed variables, starts the server on a free port and then starts a host. initialize points the
 * module at the server and waits until the SDK's background load fills ExperimentCacheManager.
 * Tests then rewrite the file to change what the server answers without touching the cache, and
 * compare results built from a value, an experiment id and a group id.
 */
package expo.modules.qtabtest

import abtest.ABTestSdk
import app.experiment.ExperimentCacheManager
import app.main.startHost
import expo.modules.kotlin.ModuleHost
import experimentserver.ExperimentServer
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/** The A/B module as the host calls it, against the experiment server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ExpoQTABTestModuleTest {
  /**
   * A new folder for each test, deleted afterwards along with the file in it.
   */
  @get:Rule val folder = TemporaryFolder()

  private val module = "ExpoQTABTestModule"
  private lateinit var file: File
  private lateinit var server: ExperimentServer
  private lateinit var host: ModuleHost

  @Before
  fun setUp() {
    // A fresh app start holds no SDK instance; the static outlives a test in one JVM.
    ABTestSdk::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    file = folder.newFile("experiments.json")
    // Experiment 12, group 3, with one variable of each type the tests read: STRING, NUMBER, JSON
    // and BOOLEAN.
    writeExperiments("""{"experiment_id": "12", "experiment_group_id": "3", "variables": [
      {"name": "color", "type": "STRING", "value": "red"}, {"name": "count", "type": "NUMBER", "value": 5},
      {"name": "layout", "type": "JSON", "value": {"columns": 2}}, {"name": "on", "type": "BOOLEAN", "value": true}]}""")
    // Port 0 lets the system choose a free port, read back through listeningPort, and the true
    // flag runs the server threads as daemons.
    server = ExperimentServer(0, file).apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
    host = startHost()
  }

  @After
  fun tearDown() {
    server.stop()
    host.destroy()
  }

  /**
   * Each argument is one experiment object, and they are joined with commas into the experiments
   * array the server serves.
   */
  private fun writeExperiments(vararg experiments: String) = file.writeText("""{"experiments": [${experiments.joinToString()}]}""")

  /** Initializes the module and waits for the first load to reach the cache. */
  private fun initialize() {
    // The call resolves before the load ends, so the loop below waits for the cache.
    assertEquals(false, host.call(module, "initialize", "http://127.0.0.1:${server.listeningPort}/experiments").rejected)
    val deadline = System.currentTimeMillis() + 10_000
    // Polls for "color" every 20 ms for up to 10 s, so a load that never arrives shows up as
    // failed cache assertions.
    while (ExperimentCacheManager.getInstance().getExperiment("color") == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(20)
    }
  }

  /**
   * Empty ids are what a result carries when it falls back to the default.
   */
  private fun result(value: Any?, expId: String = "", groupId: String = "") = mapOf("value" to value, "expId" to expId, "groupId" to groupId)

  @Test
  fun cacheGivesTheLoadedValuesAndDefaultsOtherwise() {
    initialize()
    assertEquals(result("red", "12", "3"), host.call(module, "fetchABTestFromCache", "color", "blue", "STRING").value)
    // The default is passed as a string even for a NUMBER, while the loaded 5 comes back as a
    // number.
    assertEquals(result(5, "12", "3"), host.call(module, "fetchABTestFromCache", "count", "1", "NUMBER").value)
    // A JSON variable comes back as its compact JSON text.
    assertEquals(result("{\"columns\":2}", "12", "3"), host.call(module, "fetchABTestFromCache", "layout", "", "JSON").value)
    assertEquals(result(true, "12", "3"), host.call(module, "fetchABTestFromCache", "on", "false", "BOOLEAN").value)
    // an unknown name and a mismatched type give the default with empty ids
    assertEquals(result("blue"), host.call(module, "fetchABTestFromCache", "size", "blue", "STRING").value)
    // The default "7" is converted to the number 7 for the NUMBER type.
    assertEquals(result(7), host.call(module, "fetchABTestFromCache", "color", "7", "NUMBER").value)
  }

  @Test
  fun serverGivesItsValueAndTheDefaultWhenItFails() {
    initialize()
    // The server reads the file on each request, so the new group 4 and value reach the next fetch
    // while the cache still holds red.
    writeExperiments("""{"experiment_id": "12", "experiment_group_id": "4", "variables": [{"name": "color", "type": "STRING", "value": "green"}]}""")
    assertEquals(result("green", "12", "4"), host.call(module, "fetchABTestFromServer", "color", "blue", "STRING", 5000).value)
    server.stop()
    // With the server stopped, the fetch answers the default instead of failing.
    assertEquals(result("blue"), host.call(module, "fetchABTestFromServer", "color", "blue", "STRING", 5000).value)
  }

  @Test
  fun serverSlowerThanTheTimeoutGivesTheDefault() {
    // a server that takes the connection and never answers
    ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { silent ->
      host.call(module, "initialize", "http://127.0.0.1:${silent.localPort}/experiments")
      // The socket accepts connections through its backlog but never reads or answers, so only the
      // 300 ms timeout can end the fetch.
      val started = System.currentTimeMillis()
      assertEquals(result("blue"), host.call(module, "fetchABTestFromServer", "color", "blue", "STRING", 300).value)
      // The 2 s bound shows that the 300 ms timeout, not a longer default, ended the fetch.
      assertTrue(System.currentTimeMillis() - started < 2_000)
    }
  }

  @Test
  fun cacheThenServerAnswersFromTheCacheWhenItHoldsTheName() {
    initialize()
    writeExperiments("""{"experiment_id": "12", "experiment_group_id": "3", "variables": [{"name": "color", "type": "STRING", "value": "green"}]}""",
      """{"experiment_id": "30", "experiment_group_id": "1", "variables": [{"name": "size", "type": "NUMBER", "value": 14}]}""")
    // color is in the cache, so its old red is returned although the server now says green.
    assertEquals(result("red", "12", "3"), host.call(module, "fetchABTestFromCacheThenServer", "color", "blue", "STRING", 5000).value)
    // size is not cached, so the server's value and ids are returned.
    assertEquals(result(14, "30", "1"), host.call(module, "fetchABTestFromCacheThenServer", "size", "10", "NUMBER", 5000).value)
  }

  @Test
  fun callsBeforeInitializeAndUnknownTypesReject() {
    // Before initialize, every fetch rejects with ERR_NOT_INITIALIZED.
    assertEquals(true, host.call(module, "fetchABTestFromCache", "color", "blue", "STRING").rejected)
    assertEquals("ERR_NOT_INITIALIZED", host.call(module, "fetchABTestFromServer", "color", "blue", "STRING", 1000).errorCode)
    assertEquals("ERR_NOT_INITIALIZED", host.call(module, "fetchABTestFromCacheThenServer", "color", "blue", "STRING", 1000).errorCode)
    initialize()
    // A type outside the four rejects with ERR_INVALID_TYPE.
    assertEquals("ERR_INVALID_TYPE", host.call(module, "fetchABTestFromServer", "color", "blue", "DATE", 1000).errorCode)
    assertEquals("ERR_INVALID_TYPE", host.call(module, "fetchABTestFromCacheThenServer", "color", "blue", "DATE", 1000).errorCode)
  }
}
