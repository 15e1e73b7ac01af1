package unnamed

/** One file's MiniLM embedding in the semantic index, with the time and size it was made from. */
class EmbeddingRecord(val path: String, val lastModified: Long, val sizeBytes: Long, val vector: FloatArray)
