package unnamed

/** The renderer state that the HTML writer functions work on is the document renderer itself. */
typealias DocxDocument = DocxDocumentRenderer
