/*
 * Orders record-score pairs by score in reverse, since right's score is compared against left's.
 */
package unnamed

class SimilarityDescendingComparator : Comparator<Pair<IndexRecord, Float>> {
    override fun compare(
        left: Pair<IndexRecord, Float>,
        right: Pair<IndexRecord, Float>
    ): Int {
        return ComparisonUtil.compareValues(right.second, left.second)
    }
}
