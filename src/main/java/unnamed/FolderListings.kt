package unnamed

/**
 * One listing of a folder. [error] holds a message for the user instead of an exception. A
 * listing with [complete] false is an interim view that a fuller one will follow; [elevated]
 * marks listings read through an elevated lister (Shizuku or root).
 */
data class FolderListing(
    val entries: List<FileEntry>,
    val isExact: Boolean,
    val error: String? = null,
    val elevated: Boolean = false,
    val complete: Boolean = true,
    val truncated: Boolean = false,
    val hasMore: Boolean = false,
)
