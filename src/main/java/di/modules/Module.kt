/*
 * Holds one module's registrations: factories stored under an index string, a set of
 * single-instance factories, and a list of included child modules. registerFactory builds the
 * index string from the definition's primary type, qualifier and scope qualifier, then passes it
 * to putFactory.
 */
package di.modules

import org.koin.core.definition.indexKey
import org.koin.core.instance.InstanceFactory
import org.koin.core.instance.SingleInstanceFactory
import org.koin.mp.KoinPlatformTools
import org.koin.mp.generateId

/**
 * Modules are compared by the key taken from KoinPlatformTools.generateId(), so flags and contents
 * play no part in equality.
 */
class Module(private val enabled: Boolean) {

    private val key: String = KoinPlatformTools.generateId()

    val isEnabled: Boolean
        get() = enabled

    val factorySet = HashSet<SingleInstanceFactory<*>>()

    /**
     * Included modules, walked depth first by flatten in ModuleUtils.
     */
    val modules: MutableList<Module> = ArrayList()

    val factoriesByMapping = HashMap<String, InstanceFactory<*>>()

    val instances = HashSet<InstanceFactory<*>>()

    override fun equals(other: Any?) = when {
        this === other -> true
        other is Module -> key == other.key
        else -> false
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

    fun registerFactory(instanceFactory: InstanceFactory<*>) {
        val definition = instanceFactory.beanDefinition
        val key = indexKey(
            definition.primaryType,
            definition.qualifier,
            definition.scopeQualifier,
        )
        // putFactory is a plain map put, so a second factory with the same type, qualifier and
        // scope key replaces the first without any error here.
        putFactory(key, instanceFactory)
    }

    infix fun addInstanceFactory(instanceFactory: SingleInstanceFactory<*>) {
        factorySet += instanceFactory
    }

    fun putFactory(mapping: String, factory: InstanceFactory<*>) {
        factoriesByMapping[mapping] = factory
    }
}
