package instance

import kotlin.reflect.KClass

/**
 * The definition of instances of T, named by its type key: the type, the qualifier that tells
 * several definitions of one type apart (null for none), and the scope the instances live in.
 */
class InstanceFactory<T : Any>(type: KClass<T>, qualifier: String?, scope: String) : InstanceProvider<T> {

    val typeKey = TypeKey(type, qualifier, scope)

    data class TypeKey(val type: KClass<*>, val qualifier: String?, val scope: String)
}
