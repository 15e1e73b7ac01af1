package unnamed

/** The PDF viewer's two annotation tools. */
enum class AnnotationType { PEN, HIGHLIGHTER }
