/*
 * Flattens a module tree into one ordered set, and raises the error used when two definitions
 * clash.
 */
package di.modules

import org.koin.core.error.DefinitionOverrideException
import org.koin.core.instance.InstanceFactory

fun flatten(modules: List<Module>): Set<Module> {
    // The LinkedHashSet keeps first-seen order and stores a module reached twice only once, since
    // modules compare by key; that module's children are still walked again.
    val set = LinkedHashSet<Module>()
    modules flattenModules set
    return set
}

// Adds each module, then its included modules, depth first.
private infix fun List<Module>.flattenModules(set: MutableSet<Module>) {
    forEach { module ->
        set += module
        module.modules flattenModules set
    }
}

/**
 * Returns Nothing, so a caller can use the call where an expression is expected.
 */
fun throwDuplicateDefinition(factory: InstanceFactory<*>, mapping: String): Nothing {
    throw DefinitionOverrideException(
        "Already existing definition for ${factory.beanDefinition} at $mapping",
    )
}
