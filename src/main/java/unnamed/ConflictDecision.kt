package unnamed

/** What to do with a source whose name already exists in the destination folder. */
enum class ConflictDecision {
    SKIP,
    REPLACE,
    KEEP_BOTH,
}
