package unnamed

/**
 * Groups files under one byte size, held once for the whole group. The first file is the one
 * kept ([keeper]); the [others] are its copies.
 */
data class DuplicateGroup(val sizeBytes: Long, val files: List<FileEntry>) {
    constructor(keeper: FileEntry, others: List<FileEntry>) : this(keeper.sizeBytes, listOf(keeper) + others)

    val keeper: FileEntry get() = files.first()
    val others: List<FileEntry> get() = files.drop(1)
}
