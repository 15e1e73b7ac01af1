package unnamed

/** An image the semantic image search matched, with its similarity score. */
data class ImageMatch(
    val file: FileItem,
    val score: Float,
    val confidence: SearchConfidence = SearchConfidence.LOW,
)
