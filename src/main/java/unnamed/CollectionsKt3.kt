/*
 * Turns any collection into a caller-typed ArrayList by delegating to jig.a.
 */
package unnamed

public inline fun <T> Collection<*>.toArrayList(): ArrayList<T> {
    return jig.a(this)
}
