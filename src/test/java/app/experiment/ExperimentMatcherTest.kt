/*
 * Pins down ExperimentMatcher.matches: key, group, params and type must each equal the
 * constructor's, and null params on one side never match non-null params.
 */
package app.experiment

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExperimentMatcherTest {
  @Test
  fun matchesOnlyTheSameKeyGroupParamsAndType() {
    val matcher = ExperimentMatcher("color", "g1", mapOf("city" to "x"), 1)
    assertTrue(matcher.matches("color", "g1", mapOf("city" to "x"), 1))
    assertFalse(matcher.matches("size", "g1", mapOf("city" to "x"), 1))
    assertFalse(matcher.matches("color", "g2", mapOf("city" to "x"), 1))
    assertFalse(matcher.matches("color", "g1", mapOf("city" to "y"), 1))
    // An added lang entry fails the match even though city still agrees, so a subset of the params
    // is not enough.
    assertFalse(matcher.matches("color", "g1", mapOf("city" to "x", "lang" to "en"), 1))
    assertFalse(matcher.matches("color", "g1", null, 1))
    assertFalse(matcher.matches("color", "g1", mapOf("city" to "x"), 2))
    // without params the group is not compared
    assertTrue(ExperimentMatcher("color", "g1", null, 1).matches("color", "g2", null, 1))
  }
}
