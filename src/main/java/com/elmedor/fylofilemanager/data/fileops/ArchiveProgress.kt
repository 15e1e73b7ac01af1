package com.elmedor.fylofilemanager.data.fileops

/** Extraction progress: [done] of [total] entries (0 when unknown), [currentName] the latest. */
data class ArchiveProgress(
    val done: Int,
    val total: Int,
    val currentName: String,
)
