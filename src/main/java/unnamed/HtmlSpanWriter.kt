/*
 * Builds HTML as a list of text segments, wrapping escaped text in style spans and reusing the
 * open span while consecutive text shares the same CSS. The open-span state carries across
 * segments, so starting a segment, appending raw HTML and finishing all close the open span first,
 * and no span crosses a segment boundary.
 */
package unnamed

class HtmlSpanWriter(
    private val renderer: DocxDocumentRenderer,
    // When set, every span carries the index of its run and each new run closes the open span.
    private val markRuns: Boolean,
) {
    private val segments: ArrayList<StringBuilder> = arrayListOf(StringBuilder())

    // Style of the currently open span, or null when no span is open.
    private var currentStyle: String? = null
    /**
     * Starts at -1 so that the first nextRun call gives run index 0.
     */
    private var runIndex: Int = -1

    fun nextRun() {
        runIndex++
        if (markRuns) {
            closeSpan()
        }
    }

    fun startSegment() {
        closeSpan()
        segments += StringBuilder()
    }

    fun appendStyled(css: String, value: String) {
        if (value.isEmpty()){
            return
        }
        if (hasVisibleRuns(renderer)
        ){
            return
        }

        // Adjacent text with identical css shares one span, e.g. "a" then "b" with the same css
        // gives one span containing "ab".
        if (currentStyle != css) {
            closeSpan()
            currentSegment().append("<span")
            if (markRuns) {
                currentSegment().append(" data-r=\"")
                    .append(runIndex)
                    .append('"')
            }

            currentSegment().append(" style=\"")
                .append(css)
                .append("\">")
            currentStyle = css
        }

        currentSegment().append(value.escapeXml())
    }

    fun appendHtml(html: String) {
        closeSpan()
        currentSegment().append(html)
    }

    fun finishSegments(): List<StringBuilder> {
        closeSpan()
        return segments
    }

    fun currentSegment(): StringBuilder = segments[segments.lastIndex]

    fun closeSpan() {
        if (currentStyle != null) {
            currentSegment().append("</span>")
            currentStyle = null
        }
    }
}
