package com.elmedor.fylofilemanager.data.transfer

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.FastIo

class TransferManager(private val context: Context) {

    // One entry of a planned compress run: the file on disk, the name it is
    // stored under in the archive and its original name.
    data class PlannedEntry(
        val source: File?,
        val storedName: String,
        val originalName: String,
        val isDirectory: Boolean,
    )

    // Zips [entries] into [archive] on the IO dispatcher while a ticker
    // refreshes per-folder progress and reports it every 300 ms.
    private suspend fun compressWithProgress(
        archive: File,
        entries: ArrayList<PlannedEntry>,
        control: Control,
        checkCancelled: () -> Unit,
        copied: AtomicLong,
        folderOfEntry: IntArray,
        folderCopied: AtomicLongArray,
        folderCount: Int,
        folderBytes: LongArray,
        folderFinished: BooleanArray,
        folderTotals: LongArray,
        emitProgress: (bytesDone: Long, currentName: String, speedBps: Long) -> Unit,
    ) {
        var bytesDone = 0L
        var currentName = ""
        coroutineScope {
            val ticker = launch {
                var lastBytes = 0L
                var lastTime = System.currentTimeMillis()
                while (isActive) {
                    delay(300L)
                    val now = System.currentTimeMillis()
                    bytesDone = copied.get()
                    for (i in 0 until folderCount) {
                        folderBytes[i] = folderCopied.get(i)
                        // A folder with a total of 0 is marked finished on the first tick.
                        folderFinished[i] = folderBytes[i] >= folderTotals[i]
                    }
                    // The interval is clamped to at least 1 ms to avoid dividing by zero. For
                    // example, 600,000 bytes over 300 ms gives 2,000,000 B/s. Speed reads 0 once
                    // control is finished.
                    val speed = if (control.isFinished) 0L else (bytesDone - lastBytes) * 1000L / (now - lastTime).coerceAtLeast(1L)
                    lastBytes = bytesDone
                    currentName = archive.name
                    emitProgress(bytesDone, currentName, speed)
                    lastTime = now
                }
            }
            withContext(Dispatchers.IO) {
                FastIo.writeZip(
                    archive,
                    entries.map { FastIo.ZipEntrySource(it.source, it.storedName, it.isDirectory) },
                    context.cacheDir,
                ) { stream, index ->
                    FastIo.ProgressInputStream(stream, checkCancelled) { n ->
                        copied.addAndGet(n)
                        // Entries outside any tracked folder are mapped to -1.
                        val folder = folderOfEntry[index]
                        if (folder >= 0) {
                            folderCopied.addAndGet(folder, n)
                        }
                    }
                }
            }
            // The ticker loops until cancelled, so without this cancel coroutineScope would never
            // return after the zip finishes.
            ticker.cancel()
        }
    }

    // Copies every source/target pair with [workerCount] IO workers pulling
    // from a shared index, while a ticker reports progress every 300 ms.
    private suspend fun copyWithProgress(
        pairs: ArrayList<Pair<File, File>>,
        control: Control,
        checkCancelled: () -> Unit,
        workerCount: Int,
        overwrite: Boolean,
        copied: AtomicLong,
        currentName: AtomicReference<String>,
        fileCopied: AtomicLongArray,
        fileDone: AtomicIntegerArray,
        emitProgress: (speedBps: Long) -> Unit,
    ) {
        coroutineScope {
            val ticker = launch {
                // This starts from the current count rather than 0, so bytes counted before this
                // call do not show up as a speed spike on the first tick.
                var lastBytes = copied.get()
                var lastTime = System.currentTimeMillis()
                while (isActive) {
                    delay(300L)
                    val now = System.currentTimeMillis()
                    val bytes = copied.get()
                    val speed = if (control.isFinished) 0L else (bytes - lastBytes) * 1000L / (now - lastTime).coerceAtLeast(1L)
                    emitProgress(speed)
                    lastTime = now
                    lastBytes = bytes
                }
            }
            val nextIndex = AtomicInteger(0)
            // With a workerCount of 0 no pair is copied and the function returns once the ticker
            // is cancelled.
            val workers = List(workerCount) {
                launch(Dispatchers.IO) {
                    while (true) {
                        // getAndIncrement hands each index to exactly one worker, so no pair is
                        // copied twice. Once the index passes the last pair, each worker exits.
                        val index = nextIndex.getAndIncrement()
                        if (index >= pairs.size) {
                            break
                        }
                        val (src, dst) = pairs[index]
                        currentName.set(src.name)
                        // A target of the same size is taken as already copied.
                        if (!overwrite && dst.exists() && dst.length() == src.length()) {
                            // A skipped file still adds its full length, so the byte totals still
                            // reach the planned sum.
                            copied.addAndGet(src.length())
                            fileCopied.set(index, src.length())
                            fileDone.set(index, 1)
                            continue
                        }
                        dst.parentFile?.mkdirs()
                        FastIo.copyFile(src, dst, checkCancelled) { n ->
                            copied.addAndGet(n)
                            fileCopied.addAndGet(index, n)
                        }
                        // A failed timestamp update does not fail the copy, and the file is still
                        // marked done.
                        runCatching { dst.setLastModified(src.lastModified()) }
                        fileDone.set(index, 1)
                    }
                }
            }
            // Workers are joined before the ticker stops so progress keeps being reported until
            // the last file is done.
            workers.joinAll()
            ticker.cancel()
        }
    }
}
