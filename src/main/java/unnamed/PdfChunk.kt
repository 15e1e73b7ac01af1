/*
 * Holds one text chunk from a PDF source with its page number and embedding vector, and overrides
 * equality so the float array compares by content.
 */
package unnamed

/** Represents a chunk of a PDF document with text and embeddings. */
internal data class PdfChunk(
    val sourceId: String,
    val sourceName: String,
    val page: Int,
    val text: String,
    val embedding: FloatArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PdfChunk) return false

        if (sourceId != other.sourceId) return false
        if (sourceName != other.sourceName) return false
        if (page != other.page) return false
        if (text != other.text) return false
        // An array's default equals compares references, so contentEquals is needed for chunks
        // with identical vectors to match.
        if (!embedding.contentEquals(other.embedding)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sourceId.hashCode()
        result = 31 * result + sourceName.hashCode()
        result = 31 * result + page.hashCode()
        result = 31 * result + text.hashCode()
        // contentHashCode keeps the hash consistent with the content-based equals.
        result = 31 * result + embedding.contentHashCode()
        return result
    }
}
