/*
 * Wraps a line count in an inline value class ordered by its Int, and picks one, two or three
 * lines from which text parts are present.
 */
package unnamed

@JvmInline
value class LineCount(val lines: Int) : Comparable<LineCount> {
    override fun compareTo(other: LineCount): Int = lines.compareTo(other.lines)

    companion object {
        fun resolveLines(hasOverline: Boolean, hasSupporting: Boolean, isSupportingMultiline: Boolean): LineCount {
            // Example: an overline without supporting text gives TwoLines, while multiline
            // supporting text gives ThreeLines even with no overline.
            return if ((hasOverline && hasSupporting) || isSupportingMultiline) {
                ThreeLines
            } else if (!hasOverline && !hasSupporting) {
                OneLine
            } else {
                TwoLines
            }
        }

        val OneLine = LineCount(1)
        val TwoLines = LineCount(2)
        val ThreeLines = LineCount(3)
    }
}
