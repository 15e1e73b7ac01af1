package unnamed

/** Progress of a semantic index build: its state, files done of total, stored count and a message. */
data class IndexingProgress(
    val state: IndexingState = IndexingState.IDLE,
    val indexed: Int = 0,
    val total: Int = 0,
    val count: Int = 0,
    val message: String? = null,
)
