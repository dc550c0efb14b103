/*
 * Checks Module's bookkeeping: mapping keys, replacement, the instance-factory set, flattening of
 * included modules, the duplicate-definition error and equality. The factories wrap singleton
 * definitions whose scope is named by a string.
 */
package di.modules

import kotlin.reflect.KClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.indexKey
import org.koin.core.error.DefinitionOverrideException
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

class ModuleTest {

    private fun factory(type: KClass<*>, qualifier: Qualifier?, scope: String) =
        SingleInstanceFactory(BeanDefinition(named(scope), type, qualifier, { Any() }, Kind.Singleton))

    @Test
    fun registerFactoryKeysByTypeQualifierAndScope() {
        // The same type and qualifier under two scopes gives two keys, and only addInstanceFactory
        // fills factorySet.
        val module = Module(true)
        val inRoot = factory(String::class, named("name"), "root")
        val inSession = factory(String::class, named("name"), "session")
        module.registerFactory(inRoot)
        module.registerFactory(inSession)
        module addInstanceFactory inRoot

        assertEquals(2, module.factoriesByMapping.size)
        assertSame(inRoot, module.factoriesByMapping[indexKey(String::class, named("name"), named("root"))])
        assertSame(inSession, module.factoriesByMapping[indexKey(String::class, named("name"), named("session"))])
        assertEquals(setOf(inRoot), module.factorySet)
    }

    @Test
    fun putFactoryReplacesTheFactoryAtAMapping() {
        val module = Module(true)
        val replacement = factory(Int::class, null, "root")
        module.putFactory("mapping", factory(String::class, null, "root"))
        // A second put at the same mapping replaces the first without error, so the key holds the
        // Int factory.
        module.putFactory("mapping", replacement)
        assertEquals(mapOf("mapping" to replacement), module.factoriesByMapping)
    }

    @Test
    fun flattenGivesEachModuleOnceDepthFirstInFirstSeenOrder() {
        val (a, b, c, d, e) = List(5) { Module(true) }
        a.modules += listOf(b, c)
        b.modules += d
        c.modules += listOf(d, b)
        // a lists b and then c, b reaches d, and c's d and b are already seen; e follows a's
        // subtree, and the top-level c is a repeat, giving a, b, d, c, e.
        assertEquals(listOf(a, b, d, c, e), flatten(listOf(a, e, c)).toList())
    }

    @Test
    fun throwDuplicateDefinitionNamesDefinitionAndMapping() {
        val factory = factory(String::class, named("name"), "root")
        val thrown = assertThrows(DefinitionOverrideException::class.java) { throwDuplicateDefinition(factory, "the-mapping") }
        // The message names both the definition, by its toString, and the mapping.
        assertTrue(thrown.message!!.contains(factory.beanDefinition.toString()))
        assertTrue(thrown.message!!.contains("the-mapping"))
    }

    @Test
    fun modulesAreEqualOnlyToThemselves() {
        val module = Module(true)
        assertEquals(module, module)
        assertNotEquals(Module(true), module)
        // Equality is by identity, so module counts once despite being added twice, and a new
        // Module is a second element.
        assertEquals(2, hashSetOf(module, module, Module(true)).size)
    }
}
