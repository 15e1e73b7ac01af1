/*
 * Reuses a collection that is already an ArrayList; otherwise copies it.
 */
package unnamed

@Suppress("UNCHECKED_CAST")
inline fun <T> Collection<*>.toArrayList(): ArrayList<T> =
    this as? ArrayList<T> ?: ArrayList(this as Collection<T>)
