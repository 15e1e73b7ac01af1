package unnamed

/** One direct child of a folder with the total size of everything under it. */
data class SortableItem(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
)
