package com.elmedor.fylofilemanager.data.fileops

/**
 * A listing of an archive for display in the preview.
 */
data class ArchivePreview(
    val archivePath: String,
    val archiveName: String,
    val archiveSizeBytes: Long,
    val archiveLastModified: Long,
    val type: ArchiveType,
    val entries: List<ArchiveEntry>,
    val totalEntryCount: Int?,
    val fileCount: Int?,
    val directoryCount: Int?,
    val compressedBytes: Long?,
    val uncompressedBytes: Long?,
    val encryptedEntryCount: Int?,
    val unsafeEntryCount: Int?,
    val centralDirectoryBytes: Long?,
    val totalsOverflowed: Boolean = false,
    val protectedNames: Boolean = false,
    val listingAvailable: Boolean,
    val notice: String? = null,
) {
    /** A ZIP archive needs an available listing without unsafe entries; other types always pass. */
    val isSafeToOpen: Boolean
        get() = when (type) {
            // A null unsafeEntryCount fails this check, so an unknown count blocks a ZIP just as a
            // non-zero one does.
            ArchiveType.ZIP -> listingAvailable && unsafeEntryCount == 0
            else -> true
        }
}
