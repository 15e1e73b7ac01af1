package unnamed

/** What [loadDetails] reads about a file or folder for the properties sheet. */
data class FileDetails(
    val owner: String?,
    val group: String?,
    val permissions: String?,
    val canRead: Boolean,
    val canWrite: Boolean,
    val hidden: Boolean,
    val fileCount: Int,
    val folderCount: Int,
    val totalSize: Long,
    val truncated: Boolean,
    val mediaInfo: String?,
    val createdAt: Long?,
)
