package unnamed

/** One file or folder on a network server; size is -1 for folders and unknown sizes. */
data class RemoteEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val size: Long,
)
