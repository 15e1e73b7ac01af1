/*
 * Matches a path when the segment at the given index starts with prefix, and captures that segment
 * without the prefix plus all later segments under name. Construction rejects any prefix
 * containing '/'.
 */
package unnamed

internal class PrefixSegmentMatcher(
    val name: String,
    val prefix: String,
) : SegmentMatcher() {
    init {
        for (c in prefix)
            if (c == '/')
                unreachable<Nothing>("Multisegment prefix is not supported")
    }

    override fun match(
        context: SegmentContext,
        segmentIndex: Int,
    ): SegmentMatch {
        val segments = context.segments

        // With an empty prefix the check is skipped, so the matcher matches even past the last
        // segment.
        if (prefix.isNotEmpty()) {
            val segment = segments.getOrNull(segmentIndex)
            if (segment == null ||
                !segment.startsWith(prefix)
            ) {
                return SegmentMatch.noMatch()
            }
        }

        val arguments =
            if (name.isEmpty()) {
                FormParameters.empty()
            } else {
                // For example, prefix "v" with segments [a, v1, x] at index 1 gives [1, x].
                val segments = segments.drop(segmentIndex).mapIndexed { index, s -> if (index == 0) s.drop(prefix.length) else s }
                FormParameters.of(name, segments)
            }
        // A match inside the segment list costs 0.1 and one at the end costs 0.2; the match
        // consumes all remaining segments.
        val penalty = if (segmentIndex < segments.size) 0.1 else 0.2
        return SegmentMatch.Match(penalty, arguments, segments.size - segmentIndex)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrefixSegmentMatcher) return false
        if (name != other.name) return false
        if (prefix != other.prefix) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + prefix.hashCode()
        return result
    }

    override fun toString(): String = "{...}"
}
