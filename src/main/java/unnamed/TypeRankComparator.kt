/*
 * Orders ChartGroups by type rank: area, then col, then line, then any other type; equal ranks
 * compare as equal.
 */
package unnamed

class TypeRankComparator : Comparator<ChartGroup> {
    override fun compare(
        first: ChartGroup,
        second: ChartGroup,
    ): Int = rank(first.type).compareTo(rank(second.type))

    private fun rank(type: String): Int = when (type) {
        "area" -> 0
        "col" -> 1
        "line" -> 2
        else -> 3
    }
}
