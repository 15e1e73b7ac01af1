package unnamed

class LargeTextLineWidthJob(private val text: String) {

    suspend operator fun invoke(): TextLineIndex {
        // Build line start offsets and the maximum line length for large content
        // without creating an intermediate lines list.
        val starts = ArrayList<Int>(text.length / 40 + 2)

        var maxWidth = 0
        starts += 0

        var idx = text.indexOf('\n')
        while (idx >= 0) {
            starts += (idx + 1)
            idx = text.indexOf('\n', startIndex = idx + 1)
        }

        for (i in starts.indices) {
            val start = starts[i]
            // Each line ends before the next start's newline; the last runs to text.length. For
            // "ab\nc" starts are [0, 3], widths 2 and 1.
            val end = if (i + 1 < starts.size) (starts[i + 1] - 1) else text.length
            val width = end - start
            if (width > maxWidth) maxWidth = width
        }

        return TextLineIndex(starts.toIntArray(), maxWidth)
    }
}
