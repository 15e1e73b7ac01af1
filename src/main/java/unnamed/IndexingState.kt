package unnamed

/** Where a search index stands. */
enum class IndexingState { IDLE, INDEXING, PAUSED, READY, EMPTY, ERROR }
