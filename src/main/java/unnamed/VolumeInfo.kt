package unnamed

/** A storage volume or document tree the browser can open; [path] is a folder path or tree URI. */
data class VolumeInfo(
    val id: String,
    val label: String,
    val path: String,
    val kind: VolumeKind,
    val totalBytes: Long,
    val freeBytes: Long,
    val isRemovable: Boolean,
    val isReadable: Boolean,
)
