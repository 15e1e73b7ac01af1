package unnamed

/** A renderer of a PDF's pages: the platform renderer, or PDFBox ([PdfPageProvider]). */
interface PageSource {
    val pageCount: Int

    /**
     * Draws page [index]: [target] gets the page's shown width and height in page units and returns
     * the surface to draw on, or null to draw nothing. True when the page was drawn. [print]
     * renders for printing rather than the screen.
     */
    fun renderPage(index: Int, print: Boolean, target: (pageWidth: Float, pageHeight: Float) -> RenderSurface?): Boolean

    /** The shown width and height of page [index] in page units. */
    fun pageSize(index: Int): Pair<Float, Float>

    fun close()
}
