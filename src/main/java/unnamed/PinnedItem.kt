package unnamed

/** A pinned file or folder as PinnedRepository stores it: path, shown name and whether it is a folder. */
data class PinnedItem(
    val path: String,
    val name: String,
    val isDirectory: Boolean,
)
