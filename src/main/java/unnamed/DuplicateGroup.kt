package unnamed

/**
 * Groups files under one byte size, held once for the whole group.
 */
data class DuplicateGroup(val sizeBytes: Long, val files: List<FileEntry>)
