package di.modules

import instance.InstanceFactory
import instance.InstanceProvider
import keys.KeyFormatter
import loader.ModuleLoader

/**
 * Modules are compared by the key taken from ModuleLoader.createKey(), so flags and contents play
 * no part in equality.
 */
class Module(private val enabled: Boolean) {

    private val key: String = ModuleLoader.createKey()

    val isEnabled: Boolean
        get() = enabled

    val factorySet = HashSet<InstanceProvider<*>>()

    val modules: MutableList<Module> = ArrayList()

    val factoriesByMapping = HashMap<String, InstanceFactory<*>>()

    val instances = HashSet<InstanceFactory<*>>()

    override fun equals(other: Any?) = when {
        this === other -> true
        other is Module -> key == other.key
        else -> false
    }

    /**
     * Hashes the same key as equals, so hash sets of modules agree with key-based equality.
     */
    override fun hashCode(): Int {
        return key.hashCode()
    }

    /**
     * The mapping is built from type, qualifier and scope, so two factories that differ only in
     * scope get separate entries.
     */
    fun registerFactory(instanceFactory: InstanceFactory<*>) {
        val typeKey = instanceFactory.typeKey
        val key = KeyFormatter.format(
            typeKey.type,
            typeKey.qualifier,
            typeKey.scope,
        )
        putFactory(key, instanceFactory)
    }

    infix fun addInstanceFactory(instanceFactory: InstanceProvider<*>) {
        factorySet += instanceFactory
    }

    /**
     * Replaces any factory already stored under this mapping without an error.
     */
    fun putFactory(mapping: String, factory: InstanceFactory<*>) {
        factoriesByMapping[mapping] = factory
    }
}
