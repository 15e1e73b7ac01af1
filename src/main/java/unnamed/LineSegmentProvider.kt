package unnamed

/**
 * An interface for providing line segments.
 *
 * A line "segment" is a continuous section of a line.
 */
interface LineSegmentProvider {
    /** Returns the segments that make up the line at index [lineIndex]. */
    fun getLineSegments(lineIndex: Int): List<LineSegmentation.LineSegment>
}
