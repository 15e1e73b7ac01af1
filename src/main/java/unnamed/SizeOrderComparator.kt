/*
 * Sorts entries by value, largest first, because it compares b to a; for example, values 5 and 9
 * give 9 before 5.
 */
package unnamed

internal class SizeOrderComparator : Comparator<Map.Entry<*, Long>> {
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int = b.value.compareTo(a.value)
}
