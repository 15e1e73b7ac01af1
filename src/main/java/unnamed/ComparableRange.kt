/*
 * Declares a closed range of comparable values with overlap, containment and emptiness checks.
 */
package unnamed

interface ComparableRange<T : Comparable<T>> : ClosedRange<T> {
    fun overlaps(a: T, b: T): Boolean
    override fun contains(value: T): Boolean
    override fun isEmpty(): Boolean
}
