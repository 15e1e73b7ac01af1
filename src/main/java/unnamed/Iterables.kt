/*
 * Collection helpers that flatten nested iterables into one new list and report a size only when
 * the receiver is a Collection.
 */
package unnamed

fun <T> Iterable<Iterable<T>>.flatten(): List<T> {
    val result = ArrayList<T>()
    for (element in this) {
        result.addAll(element)
    }
    return result
}

fun <T> Iterable<T>.sizeOrDefault(default: Int): Int {
    return if (this is Collection<*>) this.size else default
}

fun <T> Iterable<T>.sizeOrNull(): Int? {
    return if (this is Collection<*>) this.size else null
}
