package instance

/**
 * Something a module holds that provides instances of T; InstanceFactory is one.
 */
interface InstanceProvider<T>
