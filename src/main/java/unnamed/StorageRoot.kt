package unnamed

/** A storage volume the media server may show: its path and label. */
data class StorageRoot(val path: String, val label: String)
