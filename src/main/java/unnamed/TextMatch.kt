package unnamed

/** A document the semantic search matched, by path, with its similarity score. */
data class TextMatch(val path: String, val score: Float) {
    constructor(file: FileItem, score: Float) : this(file.path, score)
}
