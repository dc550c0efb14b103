package di.modules

import errors.DefinitionException
import instance.InstanceFactory
import keys.KeyFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ModuleTest {

    @Test
    fun registerFactoryKeysByTypeQualifierAndScope() {
        val module = Module(true)
        val inRoot = InstanceFactory(String::class, "name", "root")
        val inSession = InstanceFactory(String::class, "name", "session")
        module.registerFactory(inRoot)
        module.registerFactory(inSession)
        module addInstanceFactory inRoot

        assertEquals(2, module.factoriesByMapping.size)
        assertSame(inRoot, module.factoriesByMapping[KeyFormatter.format(String::class, "name", "root")])
        assertSame(inSession, module.factoriesByMapping[KeyFormatter.format(String::class, "name", "session")])
        assertEquals(setOf(inRoot), module.factorySet)
    }

    @Test
    fun putFactoryReplacesTheFactoryAtAMapping() {
        val module = Module(true)
        val replacement = InstanceFactory(Int::class, null, "root")
        module.putFactory("mapping", InstanceFactory(String::class, null, "root"))
        module.putFactory("mapping", replacement)
        assertEquals(mapOf("mapping" to replacement), module.factoriesByMapping)
    }

    @Test
    fun flattenGivesEachModuleOnceDepthFirstInFirstSeenOrder() {
        val (a, b, c, d, e) = List(5) { Module(true) }
        a.modules += listOf(b, c)
        b.modules += d
        c.modules += listOf(d, b)
        assertEquals(listOf(a, b, d, c, e), flatten(listOf(a, e, c)).toList())
    }

    @Test
    fun throwDuplicateDefinitionNamesTypeKeyAndMapping() {
        val factory = InstanceFactory(String::class, "name", "root")
        val thrown = assertThrows(DefinitionException::class.java) { throwDuplicateDefinition(factory, "the-mapping") }
        assertTrue(thrown.message!!.contains(factory.typeKey.toString()))
        assertTrue(thrown.message!!.contains("the-mapping"))
    }

    @Test
    fun modulesAreEqualOnlyToThemselves() {
        val module = Module(true)
        assertEquals(module, module)
        assertNotEquals(Module(true), module)
        assertEquals(2, hashSetOf(module, module, Module(true)).size)
    }
}
