package unnamed

/**
 * A range of comparable values with two bounds; it may be empty.
 */
interface  Range<T : Comparable<T>> {
    val start: T
    val endInclusive: T

    /**
     * An empty range still exposes start and endInclusive, so check this before using them.
     */
    fun isEmpty(): Boolean
}
