package unnamed

/** How an APK export ended; the flags say whether the partial output was removed. */
sealed interface ExportResult {
    data class Success(val filename: String, val files: Int, val exportedBytes: Long) : ExportResult
    data class Cancelled(val discardedIncompleteOutput: Boolean) : ExportResult
    data class Failure(val message: String, val discardedIncompleteOutput: Boolean) : ExportResult
}
