package loader

import java.util.UUID

object ModuleLoader {

    /**
     * Gives a new random key, so each module created gets its own.
     */
    fun createKey(): String = UUID.randomUUID().toString()
}
