package unnamed

data class FileConflict(
    val sourcePath: String,
    val name: String,
    val isDirectory: Boolean,
    val incomingSizeBytes: Long,
    val incomingModified: Long,
    val existingSizeBytes: Long,
    val existingModified: Long
) {
    /**
     * Never true for a directory, or when the incoming size is negative.
     */
    val isUnchanged: Boolean
        get() = !isDirectory &&
            incomingSizeBytes >= 0L &&
            incomingSizeBytes == existingSizeBytes &&
            incomingModified == existingModified

    /** The existing item is newer or larger than the incoming one, so replacing it may lose data. */
    val hasWarning: Boolean
        get() = existingModified > incomingModified || existingSizeBytes > incomingSizeBytes
}
