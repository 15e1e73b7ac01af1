/*
 * Holds editable text as an untouched source string plus an optional gap segment that replaces the
 * window [bufStart, bufEnd) of that source. Reads split an index into three regions: before the
 * window, inside the segment, and after the window. An edit inside the segment goes straight to
 * it. An edit outside it first flattens everything back into source and then builds a new segment
 * around the edit.
 */
package unnamed

/**
 * Text that keeps edits in a gap segment covering a window of the original string.
 */
internal class GapTextBuffer(text: String) {
    private var source = text
    private var gapBuffer: GapSegment? = null
    /**
     * bufStart and bufEnd are the source positions the segment stands in for; both are -1 while no
     * segment exists.
     */
    private var bufStart: Int = -1
    private var bufEnd: Int = -1

    fun charAt(index: Int): Char {
        val internalBuffer = gapBuffer ?: return source[index]
        val bufferOffset = bufStart
        val bufferGap = bufEnd
        // Past the segment, the index shifts back into source coordinates. For example, with
        // bufStart 10, bufEnd 20 and segment length 15, index 25 reads source[20].
        return when {
            index < bufferOffset -> source[index]
            index < bufferOffset + internalBuffer.length() -> internalBuffer.get(index - bufferOffset)
            else -> source[index - (internalBuffer.length() - bufferGap + bufferOffset)]
        }
    }

    fun length(): Int {
        val internalBuffer = gapBuffer ?: return source.length
        // The source length loses the replaced window and gains the segment's current length.
        return source.length - (bufEnd - bufStart) + internalBuffer.length()
    }

    fun replace(start: Int, end: Int, text: String) {
        if (start > end) {
            Preconditions.illegalArgument("start index must be less than or equal to end index: $start > $end")
        }
        if (start < 0) {
            Preconditions.illegalArgument("start must be non-negative, but was $start")
        }
        val internalBuffer = gapBuffer
        if (internalBuffer == null) {
            constructBuffer(start, end, text)
            return
        }
        val bufferOffset = bufStart
        val insertStart = start - bufferOffset
        val insertEnd = end - bufferOffset
        // check if we can update internal buffer or if we have to construct new one
        if (insertStart < 0 || insertEnd > internalBuffer.length()) {
            source = toString()
            gapBuffer = null
            bufStart = -1
            bufEnd = -1
            replace(start, end, text)
        } else {
            internalBuffer.replace(insertStart, insertEnd, text)
        }
    }

    override fun toString(): String {
        val builder = StringBuilder()
        val internalBuffer = gapBuffer ?: return source
        builder.append(source, 0, bufStart)
        internalBuffer.appendTo(builder)
        builder.append(source, bufEnd, source.length)
        return builder.toString()
    }

    private fun constructBuffer(start: Int, end: Int, text: String) {
        // The buffer holds at least 255 chars, or the new text plus 128 spare.
        val size = Math.max(MIN_BUFFER_SIZE, text.length + EXTRA_CAPACITY)
        val buffer = CharArray(size)

        // Up to 64 chars of context before and after the edit are copied to the buffer's head and
        // tail. For replace(500, 510, "abc") on 1000 chars: targetStart 64, targetEnd 191, the gap
        // spans 67 to 191, bufStart 436, bufEnd 574.
        val targetStart = Math.min(start, CONTEXT_SIZE)
        val targetEnd = size - Math.min(source.length - end, CONTEXT_SIZE)

        copyRange(source, buffer, 0, start - targetStart, start) // copy start
        copyRange(source, buffer, targetEnd, end, end + buffer.size - targetEnd) // copy end
        copyStringTo(text, buffer, targetStart)
        gapBuffer = GapSegment(buffer, targetStart + text.length, targetEnd)
        bufStart = start - targetStart
        bufEnd = end + buffer.size - targetEnd
    }

    companion object {
        private const val MIN_BUFFER_SIZE = 255
        private const val EXTRA_CAPACITY = 128
        private const val CONTEXT_SIZE = 64
    }
}
