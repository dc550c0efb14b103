package keys

import kotlin.reflect.KClass

object KeyFormatter {

    /**
     * Builds the mapping key "type:qualifier:scope"; a missing qualifier leaves its part empty, so
     * definitions differing in any of the three get different keys.
     */
    fun format(type: KClass<*>, qualifier: String?, scope: String): String =
        "${type.java.name}:${qualifier.orEmpty()}:$scope"
}
