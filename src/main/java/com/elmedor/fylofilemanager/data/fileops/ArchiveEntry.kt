package com.elmedor.fylofilemanager.data.fileops

/** One entry of an archive listing, as read from the ZIP central directory. */
data class ArchiveEntry(
    val name: String,
    val parentPath: String,
    val depth: Int,
    val isDirectory: Boolean,
    val compressedBytes: Long,
    val uncompressedBytes: Long,
    val isEncrypted: Boolean,
    val isSymlink: Boolean,
    val isUnsafe: Boolean,
    val method: String,
)
