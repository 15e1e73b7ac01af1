/*
 * The entry is first renamed into place. If that fails, it is copied instead, with progress
 * published through the repository's shared progress state, which is cleared when the copy ends.
 * After a move, the vaulted folder's size is recomputed in the repository index and the media
 * store sync scans the new path. Every failure, including the guard errors, comes back as a failed
 * Result rather than a thrown exception.
 */
package com.elmedor.fylofilemanager.data.vault

import java.io.File
import kotlin.jvm.internal.Ref.IntRef
import unnamed.FileNameValidator
import unnamed.ProgressReporter
import unnamed.TransferProgress
import unnamed.VaultItem

/** Moves one entry out of a vaulted folder back to the matching place under the folder's original location. */
class MoveOutOfFolderContinuation(
    private val folder: String,
    private val repository: VaultRepository,
    private val item: VaultItem,
) {
    fun run(): Result<String> = runCatching {
        if (folder.isBlank()) throw IllegalArgumentException("Choose something inside the folder.")
        val source = repository.resolveChildOf(item, folder)?.takeIf { it.exists() }
            ?: throw IllegalStateException("That's no longer in the vault.")
        // The original location is the parent of the folder-relative path: originalPath
        // "/sdcard/Photos" with folder "trip/a.jpg" gives "/sdcard/Photos/trip".
        val originalFolder = File(File(item.originalPath), folder).parentFile
            ?: throw IllegalStateException("Original location is gone.")
        originalFolder.mkdirs()
        val destName = FileNameValidator.uniqueName(originalFolder.absolutePath, source.name)
        val dest = File(originalFolder, destName)
        // Falls back to copy and delete when a plain rename fails.
        var copied = false
        // Any exception during the fallback becomes false through getOrDefault. After a full copy,
        // the outcome is whatever deleteRecursively reports for the source.
        val moved = source.renameTo(dest) || runCatching {
            val total = if (source.isDirectory) repository.folderSizeOf(source) else source.length()
            // Starts at -1, below every percentage from 0 upward.
            val lastPublishedPercent = IntRef().apply { element = -1 }
            repository.progressState.value =
                TransferProgress("Moving out", source.name, 0L, total, 0, 0)
            try {
                val progress = ProgressReporter(
                    total,
                    lastPublishedPercent,
                    repository,
                    "Moving out",
                    source.name,
                    0,
                    0,
                )
                if (source.isDirectory) {
                    repository.copyDirectoryOf(source, dest, progress)
                } else {
                    repository.copyFileOf(source, dest, progress)
                }
            } finally {
                // Runs even when the copy throws, so a failed copy never leaves a stale progress
                // entry.
                repository.progressState.value = null
            }
            copied = true
            source.deleteRecursively()
        }.getOrDefault(false)
        if (!moved) {
            // A partial copy is removed. If the copy finished but the source deletion reported
            // false, the copy at dest is kept.
            if (!copied) dest.deleteRecursively()
            error("Couldn't move \"${source.name}\" out.")
        }
        // Refresh the vaulted folder's recorded size in the index.
        val index = repository.loadIndexOf().toMutableList()
        // If the item is no longer in the index, the size refresh and the index write are both
        // skipped.
        val indexIndex = index.indexOfFirst { it.id == item.id }
        if (indexIndex >= 0) {
            index[indexIndex] = index[indexIndex].copy(
                sizeBytes = repository.folderSizeOf(repository.fileFor(item.id)),
            )
            repository.writeIndexOf(index)
        }
        repository.mediaStoreSync.scanFile(dest.absolutePath)
        // This path becomes the success value of the Result.
        dest.absolutePath
    }
}
