package unnamed

import android.graphics.Paint
import android.text.TextPaint

/**
 * A [TextSegmentIterator] implementation that uses a [TextPaint] to determine text segment
 * boundaries. This class delegates boundary calculations to the [getTextRunCursor] method
 * of the provided [textPaint]. It treats the whole [text] as a single text run.
 *
 * @param text The [CharSequence] to be segmented.
 * @param textPaint The [TextPaint] used to find the boundaries.
 */
private class PaintTextSegmenter(
    private val text: CharSequence,
    private val textPaint: TextPaint,
) : TextSegmentIterator() {
    /**
     * The context is always the whole text and the direction left-to-right (isRtl false). The
     * result is the next cursor position after offset.
     */
    override fun nextBoundary(offset: Int): Int {
        return textPaint.getTextRunCursor(
            text,
            0,
            text.length,
            false,
            offset,
            Paint.CURSOR_AFTER
        )
    }

    /**
     * Mirrors nextBoundary with CURSOR_BEFORE, giving the cursor position before offset in the
     * same run.
     */
    override fun previousBoundary(offset: Int): Int {
        return textPaint.getTextRunCursor(
            text,
            0,
            text.length,
            false,
            offset,
            Paint.CURSOR_BEFORE
        )
    }
}
