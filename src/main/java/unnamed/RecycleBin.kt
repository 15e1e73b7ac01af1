/*
 * Moves files and folders into a hidden directory on the same storage volume instead of deleting
 * them, and records each one in a plain-text index under the app's files directory. Items can then
 * be listed, restored to their original folder, purged by age, or deleted for good. Every method
 * that changes the index runs on the IO dispatcher under one mutex, reading the whole index,
 * editing it in memory and rewriting it. Moves try a rename first and fall back to copy then
 * delete. MediaStoreSync hears which paths left or came back, and the optional listener hears
 * about paths that moved or are gone.
 */
package unnamed

import android.content.Context
import android.os.Environment
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RecycleBin(context: Context, private val mediaStoreSync: MediaStoreSync, private val pathListener: FileChangeListener?) {

    private val appContext = context.applicationContext

    /**
     * The index stays in app-private storage, but trashed content goes to the per-volume folder
     * from recycleDirFor.
     */
    private val indexFile = File(File(appContext.filesDir, RECYCLE_DIR_NAME), "index")

    /**
     * Used only as the fallback location for records with no stored path, and cleared when the
     * whole bin is emptied.
     */
    private val trashFilesDir = File(File(appContext.filesDir, RECYCLE_DIR_NAME), "files")

    /**
     * Serializes the read-modify-write of the index across trashOne, trash, purgeOlderThan,
     * restore and deleteWithProgress; list does not take it.
     */
    private val mutex = Mutex()

    // One index line per item, fields joined by SEPARATOR.
    private fun serializeRecord(item: RecycleBinItem): String = listOf(item.id, item.originalPath, item.name, item.deletedAt.toString(), item.isDirectory.toString(), item.sizeBytes.toString(), item.storedPath).joinToString(SEPARATOR)

    private fun matchesId(id: String, item: RecycleBinItem) = item.id == id

    private fun isSameId(item1: RecycleBinItem, item2: RecycleBinItem) = item2.id == item1.id

    // Reports progress at most once every 80 ms.
    private fun reportProgressThrottled(
        processed: AtomicLong,
        lastReport: AtomicLong,
        onProgress: (RecycleBinProgress) -> Unit,
        index: Int,
        list: List<RecycleBinItem>,
        item: RecycleBinItem,
        totalBytes: Long,
        file: File
    ) {
        val now = System.currentTimeMillis()
        // Each callback counts as one unit toward totalBytes, which deleteWithProgressLocked fills
        // with a count of walked entries, so 50 done out of 200 reports 0.25.
        val done = processed.incrementAndGet()
        val last = lastReport.get()
        // compareAndSet lets only one of several concurrent callers that see the same last time
        // emit.
        if (now - last >= 80 && lastReport.compareAndSet(last, now)) {
            onProgress(RecycleBinProgress(index + 1, list.size, item.name, (done.toFloat() / totalBytes).coerceIn(0f, 1f)))
        }
    }

    suspend fun list(): List<RecycleBinItem> = withContext(Dispatchers.IO) {
        // An unreadable index lists as empty; only the writers must not go on without it.
        runCatching { readIndex() }.getOrDefault(emptyList()).sortedWith(DeletedDateComparator)
    }

    // Newest deletions first.
    private object DeletedDateComparator : Comparator<RecycleBinItem> {
        /**
         * Passing second before first reverses the natural order, so a larger deletedAt sorts
         * earlier.
         */
        override fun compare(first: RecycleBinItem?, second: RecycleBinItem?): Int = compareValues(second?.deletedAt, first?.deletedAt)
    }

    /**
     * Failures, including a missing source, come back as a failed Result rather than being thrown.
     */
    suspend fun trashOne(path: String): Result<RecycleBinItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val source = File(path)
                check(source.exists()) { "\"${source.name}\" is no longer there." }
                val isDir = source.isDirectory
                val originalSize = if (isDir) 0L else source.length()
                val recycleDir = recycleDirFor(source)
                val deletedAt = System.currentTimeMillis()
                val hash = abs(source.absolutePath.hashCode())
                var n = 0
                // Tries suffixes t0, t1 and so on until the name is free; with deletedAt 5000 and
                // hash 42, if "5000-t0-42" exists the item becomes "5000-t1-42".
                val (id, dest) = generateSequence {
                    val cand = "$deletedAt-t$n-$hash"; n++; cand to File(recycleDir, cand)
                }.first { !it.second.exists() }
                // renameTo fails across volumes; the copy fallback uses overwrite false, so it
                // also fails if dest appeared meanwhile.
                val moved = source.renameTo(dest) || runCatching {
                    if (isDir) source.copyRecursively(dest, false) else source.copyTo(dest, false)
                }.isSuccess
                // Removes any partial copy before failing, so nothing half-copied stays in the
                // bin.
                if (!moved) { dest.deleteRecursively(); error("Couldn't move \"${source.name}\" to the recycle bin.") }
                // After a successful rename the source is already gone; after a copy this removes
                // the original.
                source.deleteRecursively()
                val item = RecycleBinItem(
                    id = id,
                    originalPath = source.absolutePath,
                    name = source.name,
                    deletedAt = deletedAt,
                    isDirectory = isDir,
                    sizeBytes = originalSize,
                    storedPath = dest.absolutePath
                )
                // The record is added only after the content has moved, so an earlier failure
                // leaves the index unchanged.
                writeIndex(readIndex() + item)
                mediaStoreSync.forgetFiles(listOf(path))
                item
            }
        }
    }

    /**
     * Paths that don't exist are skipped silently, and the result is the number actually moved.
     */
    suspend fun trash(paths: List<String>): Result<Int> = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val index = readIndex().toMutableList()
                var count = 0
                val movedPaths = mutableListOf<String>()
                paths.forEach { path ->
                    val source = File(path)
                    if (!source.exists()) return@forEach
                    val isDir = source.isDirectory
                    val originalSize = if (isDir) 0L else source.length()
                    // count advances only on success, so two moves in the same millisecond get ids
                    // with -0- and -1-, and a skipped path does not use up a number.
                    val recycleId = "${System.currentTimeMillis()}-$count-${abs(source.absolutePath.hashCode())}"
                    val recycleDir = recycleDirFor(source)
                    val dest = File(recycleDir, recycleId)
                    val moved = source.renameTo(dest) || runCatching {
                        // Unlike trashOne, the copy overwrites an existing dest.
                        if (isDir) source.copyRecursively(dest, true) else source.copyTo(dest, true)
                        // A folder whose delete stops partway is still recorded, since its copy holds
                        // what was deleted.
                        source.deleteRecursively() || isDir
                    }.getOrDefault(false)
                    // Removes a partial copy, or the copy of a file that couldn't be deleted.
                    if (!moved) dest.deleteRecursively()
                    if (moved) {
                        index.add(RecycleBinItem(
                            id = recycleId,
                            originalPath = source.absolutePath,
                            name = source.name,
                            deletedAt = System.currentTimeMillis(),
                            isDirectory = isDir,
                            sizeBytes = originalSize,
                            storedPath = dest.absolutePath
                        ))
                        count++
                        movedPaths.add(path)
                    }
                }
                // The index is written once, after the loop, and forgetFiles gets only the paths
                // that moved.
                writeIndex(index)
                mediaStoreSync.forgetFiles(movedPaths)
                count
            }
        }
    }

    // Keeps trashed files on the same storage volume so they can be moved by rename.
    private fun recycleDirFor(src: File): File {
        val path = src.absolutePath
        // Primary shared storage is matched by its fixed prefix.
        val storageRoot = if (path.startsWith("/storage/emulated/0")) {
            File("/storage/emulated/0")
        } else {
            // Any other volume uses its first two path segments, so /storage/sdcard1/a.jpg maps to
            // /storage/sdcard1.
            val m = Regex("^(/storage/[^/]+)").find(path)
            if (m != null) File(m.groupValues[1]) else Environment.getExternalStorageDirectory() ?: appContext.filesDir
        }
        val safeDir = File(storageRoot, RECYCLE_LOCAL_DIR_NAME)
        safeDir.mkdirs()
        // The .nomedia marker keeps media scanners out of the bin, and a failure to create it is
        // ignored.
        runCatching { File(safeDir, ".nomedia").let { if (!it.exists()) it.createNewFile() } }
        val filesDir = File(safeDir, "files")
        filesDir.mkdirs()
        return filesDir
    }

    suspend fun purgeOlderThan(days: Int) = withContext(Dispatchers.IO) {
        // Zero or negative days does nothing, not even a read of the index.
        if (days <= 0) return@withContext
        mutex.withLock {
            // The Long literal keeps the multiplication in Long; days = 30 gives a cutoff
            // 2_592_000_000 ms before now.
            val cutoff = System.currentTimeMillis() - days * 86_400_000L
            // An unreadable index is left alone rather than rewritten.
            val index = runCatching { readIndex() }.getOrNull() ?: return@withLock
            val expired = index.filter { it.deletedAt < cutoff }
            if (expired.isEmpty()) return@withLock
            val targets = expired.map(::resolveFile)
            FastIo.deleteTrees(targets)
            // Only items whose stored file is really gone leave the index, so ones that failed to
            // delete are tried again on the next purge.
            val gone = expired.filter { !resolveFile(it).exists() }
            val goneIds = gone.map { it.id }.toHashSet()
            writeIndex(index.filter { it.id !in goneIds })
            notifyMissingPaths(gone)
        }
    }

    /**
     * Read errors propagate to the caller; lines with fewer than six fields are dropped.
     */
    private fun readIndex(): List<RecycleBinItem> {
        if (!indexFile.exists()) return emptyList()
        return run {
            indexFile.readLines().mapNotNull { line ->
                if (line.isBlank()) return@mapNotNull null
                val p = line.split(SEPARATOR)
                if (p.size < 6) return@mapNotNull null
                // A bad deletedAt becomes 0, which makes the item look oldest, so any later purge
                // selects it. A bad size becomes -1, and a missing seventh field falls back to
                // trashFilesDir/id.
                RecycleBinItem(
                    id = p[0],
                    originalPath = p[1],
                    name = p[2],
                    deletedAt = p[3].toLongOrNull() ?: 0L,
                    isDirectory = p[4].toBooleanStrictOrNull() ?: false,
                    sizeBytes = p[5].toLongOrNull() ?: -1L,
                    storedPath = p.getOrNull(6) ?: File(trashFilesDir, p[0]).absolutePath
                )
            }
        }
    }

    private fun writeIndex(items: List<RecycleBinItem>) {
        indexFile.parentFile?.mkdirs()
        // The whole file is rewritten each time; an empty list leaves an empty file.
        indexFile.writeText(items.joinToString("\n", transform = ::serializeRecord))
    }

    /**
     * An unknown id returns success without doing anything.
     */
    suspend fun restore(id: String): Result<Unit> = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val index = readIndex().toMutableList()
                val item = index.firstOrNull { matchesId(id, it) } ?: return@runCatching
                val src = resolveFile(item)
                val originDir = File(item.originalPath).parentFile ?: error("Original location is gone.")
                originDir.mkdirs()
                // The restored name is chosen by FileNameValidator.uniqueName inside the original
                // folder, so it can differ from item.name.
                val finalName = FileNameValidator.uniqueName(originDir.absolutePath, item.name)
                val dest = File(originDir, finalName)
                val moved = src.renameTo(dest) || runCatching {
                    if (item.isDirectory) src.copyRecursively(dest, false) else src.copyTo(dest, false)
                }.isSuccess
                if (!moved) { dest.deleteRecursively(); error("Couldn't restore \"${item.name}\".") }
                src.deleteRecursively()
                // The record is removed only after the content is back in place.
                index.removeAll { matchesId(id, it) }
                writeIndex(index)
                // The listener hears about a move only when the restored path differs from the
                // original.
                if (dest.absolutePath != item.originalPath) pathListener?.onMoved(item.originalPath, dest.absolutePath)
                mediaStoreSync.scanFile(dest.absolutePath)
            }
        }
    }

    suspend fun deleteWithProgress(ids: Collection<String>?, onProgress: (RecycleBinProgress) -> Unit): Result<RecycleBinResult> = withContext(Dispatchers.IO) {
        mutex.withLock { deleteWithProgressLocked(ids, onProgress) }
    }

    // A null ids collection empties the whole recycle bin.
    private suspend fun deleteWithProgressLocked(ids: Collection<String>?, onProgress: (RecycleBinProgress) -> Unit): Result<RecycleBinResult> = runCatching {
        val index = readIndex()
        // Ids not in the index are ignored.
        val targets = if (ids == null) index else index.filter { it.id in ids }
        if (targets.isEmpty()) {
            // With a null ids collection, an empty index still clears the fallback directory and
            // deletes the index file.
            if (ids == null) { trashFilesDir.deleteRecursively(); indexFile.delete() }
            RecycleBinResult(0, 0)
        } else {
            onProgress(RecycleBinProgress(1, targets.size, targets.first().name, 0f))
            // The total is really a count of entries: a folder holding three files walks to four,
            // and a missing file counts as one. The minimum of 1 keeps the progress division from
            // dividing by zero.
            val totalBytes = targets.sumOf { item ->
                val file = resolveFile(item)
                if (file.exists()) file.walk().count().toLong() else 1L
            }.coerceAtLeast(1L)
            val remaining = index.toMutableList()
            var processedBytes = 0L
            val lastEmit = AtomicLong(0L)
            var successCount = 0
            var failCount = 0
            targets.forEachIndexed { i, item ->
                coroutineContext.ensureActive()
                val file = resolveFile(item)
                if (file.exists()) {
                    // Seeded with the running total so the callbacks keep counting from where the
                    // last item stopped.
                    val processed = AtomicLong(processedBytes)
                    FastIo.deleteTrees(listOf(file)) { reportProgressThrottled(processed, lastEmit, onProgress, i, targets, item, totalBytes, it) }
                    processedBytes = processed.get()
                } else {
                    processedBytes++
                }
                // Success means the stored file no longer exists. The index is rewritten after
                // each one, so cancelling at ensureActive leaves the index matching what was
                // actually deleted.
                if (!file.exists()) {
                    successCount++
                    remaining.removeAll { isSameId(item, it) }
                    writeIndex(remaining)
                    notifyMissingPaths(listOf(item))
                } else {
                    failCount++
                }
            }
            onProgress(RecycleBinProgress(targets.size, targets.size, targets.last().name, 1f))
            // The whole-bin cleanup runs only when every item was deleted.
            if (ids == null && failCount == 0) { trashFilesDir.deleteRecursively(); indexFile.delete() }
            RecycleBinResult(successCount, failCount)
        }
    }

    // Tells the listener about original paths that no longer exist and no remaining item refers to.
    private fun notifyMissingPaths(items: List<RecycleBinItem>) {
        val listener = pathListener ?: return
        if (items.isEmpty()) return
        val restoredIds = items.map { it.id }.toHashSet()
        // Re-reads the index, so callers must have written their changes first.
        val remainingIndex = readIndex()
        // The given items' own ids are excluded, so they don't count as still referring to their
        // paths.
        val remainingOriginalPaths = remainingIndex.filter { it.id !in restoredIds }.map { it.originalPath }.toHashSet()
        val missing = items.map { it.originalPath }.distinct().filter { it !in remainingOriginalPaths && !File(it).exists() }
        if (missing.isNotEmpty()) listener.onDeleted(missing)
    }

    /**
     * A blank storedPath falls back to the app-private files directory, keyed by id.
     */
    private fun resolveFile(item: RecycleBinItem): File =
        if (item.storedPath.isNotBlank()) File(item.storedPath) else File(trashFilesDir, item.id)

    companion object {
        // serializeRecord joins on this value and readIndex splits on it, so both must use the
        // same one.
        private const val SEPARATOR = "\u0001"
        private const val RECYCLE_DIR_NAME = "recyclebin"
        private const val RECYCLE_LOCAL_DIR_NAME = ".SampleRecycleBin"
    }
}
