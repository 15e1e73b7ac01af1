package unnamed

/** A folder row of a category list: a folder holding [itemCount] of the category's files. */
data class FolderItem(
    val path: String,
    val name: String,
    val itemCount: Int,
    val sizeBytes: Long,
    val lastModified: Long,
)
