/*
 * Checks ExperimentCacheManager's group list, which is saved as a JSON array through
 * ProfileStore's preferences, and its experiment lookup keyed by variable name. Groups are added,
 * repeated, removed and cleared, and the raw saved string is compared after each step. Experiments
 * are loaded from a JSON document, one is removed by id, and the lookups of both experiments'
 * variables are checked.
 */
package app.experiment

import abtest.ABTestConfig
import abtest.ABTestSdk
import android.content.Context
import app.profile.ProfileStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket

/** Group keys (expid_gid) persisted through ProfileStore; experiments removed by id. */
@RunWith(RobolectricTestRunner::class)
class ExperimentCacheManagerTest {
  @Test
  fun groupsArePersistedAsExpidGidPairs() {
    val app = RuntimeEnvironment.getApplication()
    // Binds a free local port and closes it at once, so the SDK is given a server address that
    // refuses connections.
    val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    ABTestSdk.initialize(app, ABTestConfig("http://127.0.0.1:$closedPort/"))
    // Reads the raw saved groups string fresh on every call.
    val saved = { app.getSharedPreferences(ProfileStore.PREFS_NAME, Context.MODE_PRIVATE).getString(ProfileStore.KEY_GROUPS, null) }
    val manager = ExperimentCacheManager.getInstance()
    manager.clearGroups()
    manager.addGroup("12", "3")
    manager.addGroup("20", "1")
    // Adding 12/3 a second time leaves a single entry, and entries keep the order they were added
    // in.
    manager.addGroup("12", "3")
    assertEquals("""[{"gid":"3","expid":"12"},{"gid":"1","expid":"20"}]""", saved())
    // Removing 12/3 leaves only the 20/1 entry.
    manager.removeGroup("12", "3")
    // an id holding "_" does not split into a pair and is not saved
    manager.addGroup("a_b", "1")
    assertEquals("""[{"gid":"1","expid":"20"}]""", saved())
    // Clearing writes an empty array rather than removing the key.
    manager.clearGroups()
    assertEquals("[]", saved())
  }

  @Test
  fun removeExperimentDropsEachVariableOfThatExperiment() {
    val manager = ExperimentCacheManager.getInstance()
    // Two experiments: E7 owns color and size, and E8 owns count.
    manager.loadExperiments("""{"experiments": [
      {"experiment_id": "E7", "experiment_group_id": "1", "variables": [{"name": "color", "type": "STRING", "value": "red"}, {"name": "size", "type": "NUMBER", "value": 3}]},
      {"experiment_id": "E8", "experiment_group_id": "2", "variables": [{"name": "count", "type": "NUMBER", "value": 5}]}]}""")
    // Removing E7 drops both of its variables. color falls back to the given default "none", size
    // has no experiment, and count still maps to E8.
    manager.removeExperiment("E7")
    assertEquals("none", manager.getExperimentVariableValue("color", "none").value)
    assertEquals(null, manager.getExperiment("size"))
    assertEquals("E8", manager.getExperiment("count").experimentId)
  }
}
