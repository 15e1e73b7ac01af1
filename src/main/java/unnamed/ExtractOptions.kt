package unnamed

/** What the DOCX loader hands the renderer besides the file: the labels of the rendered page. */
typealias ExtractOptions = Labels
