package unnamed

/** One file of a [Transfer]: [bytesMoved] of its [total] bytes are done, [done] once finished. */
data class FileProgress(
    val path: String,
    val name: String,
    val total: Long,
    val bytesMoved: Long = 0L,
    val done: Boolean = false,
)
