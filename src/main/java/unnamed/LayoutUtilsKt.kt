package unnamed

import android.text.Layout

/**
 * Converts a character offset to its line index in this layout.
 *
 * At the boundary of two lines, [upstream] controls which line the offset is
 * attributed to: `true` → end of the upstream (earlier) line; `false` →
 * start of the downstream (later) line. Has no effect mid-line or past the
 * ends of the text.
 */
fun Layout.offsetToLine(offset: Int, upstream: Boolean): Int {
    // Offsets at or before the start map to the first line, whatever upstream is.
    if (offset <= 0) return 0
    // Offsets at or past the text end map to the last line.
    if (offset >= text.length) return lineCount - 1
    val lineForOffset = getLineForOffset(offset)
    val lineStart = getLineStart(lineForOffset)
    val lineEnd = getLineEnd(lineForOffset)
    return if (lineStart == offset || lineEnd == offset) {
        if (lineStart == offset) { if (upstream) lineForOffset - 1 else lineForOffset }
        else { if (upstream) lineForOffset else lineForOffset + 1 }
    } else {
        lineForOffset
    }
}
