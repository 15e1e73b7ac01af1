package unnamed

/**
 * A mutable slot shared between a function and the callbacks it creates (the value a lambda
 * captures and changes). It holds null until first set, whatever [T] is.
 */
class ErrorRef<T> {
    @Suppress("UNCHECKED_CAST")
    var value: T = null as T
}
