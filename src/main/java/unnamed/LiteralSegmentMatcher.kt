/*
 * Matches one path segment against a fixed literal: a reads context.d(), compares the entry at
 * segmentIndex, and returns i5g.b.b() on a match, else i5g.b.d(). Equality and hash use only the
 * literal.
 */
package unnamed

class LiteralSegmentMatcher(val literal: String) : h5g() {
    override fun a(context: v5g, segmentIndex: Int): i5g {
        val segments = context.d()
        // An index at or past the end of the segment list gives the non-matching result rather
        // than an out-of-range error.
        return if (segmentIndex < segments.size && segments[segmentIndex] == literal) {
            i5g.b.b()
        } else {
            i5g.b.d()
        }
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is LiteralSegmentMatcher -> false
            else -> literal == other.literal
        }
    }

    override fun hashCode() = literal.hashCode()

    override fun toString() = literal
}
