package errors

/**
 * Thrown when a definition cannot be added, such as one already existing at the same mapping.
 */
class DefinitionException(message: String) : RuntimeException(message)
