package unnamed

/** How a memory-cleaner clean ended. */
sealed interface CleanResult {
    /** [count] items went to the recycle bin. */
    data class Trashed(val count: Int) : CleanResult
    /** [count] items were deleted for good. */
    data class Removed(val count: Int) : CleanResult
    data class Failed(val message: String?) : CleanResult
}
