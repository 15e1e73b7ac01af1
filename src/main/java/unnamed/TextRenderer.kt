package unnamed

/** The span writer's view of the document renderer (field state for [hasVisibleRuns]). */
typealias TextRenderer = DocxDocumentRenderer
