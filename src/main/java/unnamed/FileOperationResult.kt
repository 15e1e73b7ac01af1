/*
 * Outcomes of file deletion, trashing and renaming; successes carry a count or the new name, and
 * failures an optional detail.
 */
package unnamed

sealed interface FileOperationResult {
    data class Deleted(val count: Int) : FileOperationResult
    data class DeleteFailed(val detail: String?) : FileOperationResult
    data class Trashed(val count: Int) : FileOperationResult
    data class Renamed(val newName: String) : FileOperationResult
    data class RenameFailed(val detail: String?) : FileOperationResult
}
