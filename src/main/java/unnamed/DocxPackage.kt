package unnamed

/** The editor's name for the package-level look-ups of a .docx: the same as [DocumentPathFinder]. */
typealias DocxPackage = DocumentPathFinder
