package unnamed

/** The DOCX loader's result: the rendered page ([HtmlResult]). */
typealias RenderedDocument = HtmlResult
