/*
 * Passes defaultFactory to t8f's constructor and returns a new t8f on every call.
 */
package unnamed

fun <T> create(defaultFactory: () -> T): t8f<T> {
    return t8f(defaultFactory)
}
