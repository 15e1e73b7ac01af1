package unnamed

/** A photo and what the cleanup scanner learned from it. */
data class PhotoItem(val file: FileEntry, val hash: PhotoHash)
