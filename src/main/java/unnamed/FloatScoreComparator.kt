/*
 * Orders scored index entries by score, highest first, ignoring the entries themselves.
 */
package unnamed

class FloatScoreComparator : Comparator<Pair<IndexEntry, Float>> {
    override fun compare(a: Pair<IndexEntry, Float>, b: Pair<IndexEntry, Float>): Int =
        compareValues(b.second, a.second)
}
