package unnamed

/** One image's TinyCLIP embedding in the image index. */
class EmbeddingEntry(val file: FileItem, val vector: FloatArray)
