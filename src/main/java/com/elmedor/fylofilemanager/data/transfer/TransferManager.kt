/*
 * Queues file copy, move, zip-compress and extract jobs and runs them one after another on a
 * background IO scope, publishing each job as an immutable Transfer in a StateFlow list. Each
 * enqueue call registers a TransferControl under a fresh id, appends a QUEUED Transfer and sends
 * the id through an unbounded channel, so the control always exists before the worker looks it up.
 * The dispatcher loop in init takes ids in order and calls runTransfer, which hands off to
 * runCompress or runExtract or performs the copy/move itself. Every status and progress change
 * goes through updateTransfer's compare-and-set loop, so UI calls and worker coroutines can write
 * the list concurrently. Pause and cancel only flip volatile flags on the control, which the
 * worker polls between entries and between buffer reads.
 */
package com.elmedor.fylofilemanager.data.transfer

import android.content.Context
import com.elmedor.fylofilemanager.data.fileops.ArchiveExtractor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.isActive
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import unnamed.ArchiveNameManifest
import unnamed.ConflictDecision
import unnamed.FileChangeListener
import unnamed.FastIo
import unnamed.FileNameValidator
import unnamed.ProgressUnit
import unnamed.Transfer
import unnamed.FileProgress
import unnamed.TransferKind
import unnamed.TransferStatus
import unnamed.moveItems
import unnamed.ProgressInputStream
import unnamed.ZipEntrySource
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray
import java.util.concurrent.atomic.AtomicReference

/**
 * Owns the lifecycle of every copy/move/compress/extract operation: queueing, running, progress,
 * pause/resume, cancel and conflict resolution.
 *
 * Jobs are stored as a StateFlow<List>. Each worker updates only its own item via an immutable
 * functional update. Cancel/pause use flags the worker polls so it can stop mid-copy.
 */
class TransferManager(
    private val appContext: Context,
    private val archiveExtractor: ArchiveExtractor,
    private val pathListener: FileChangeListener?,
) {
    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the scope or its other
     * children; everything runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The list itself is never mutated: every change builds a new list and swaps it in, so
     * collectors of transfers always see a consistent snapshot.
     */
    private val _transfers = MutableStateFlow<List<Transfer>>(emptyList())
    val transfers: StateFlow<List<Transfer>> = _transfers.asStateFlow()
    /**
     * Keyed by transfer id and written from UI calls while workers read it, hence the concurrent
     * map.
     */
    private val controls = ConcurrentHashMap<String, TransferControl>()
    /**
     * With UNLIMITED capacity, trySend never suspends and never drops an id while the channel is
     * open.
     */
    private val queue = Channel<String>(Channel.UNLIMITED)

    init {
        // Single dispatcher loop: queued ids are run one after another.
        scope.launch {
            // The loop suspends until an id arrives and takes the next id only after runTransfer
            // returns, so at most one transfer runs at a time.
            for (id in queue) {
                try {
                    runTransfer(id)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope ends the loop instead of marking the
                    // current transfer FAILED.
                    throw e
                } catch (e: Exception) {
                    // Only exceptions that escape runTransfer land here, for example runCompress's
                    // "None of the selected items" error. A transfer that already reached a
                    // terminal state keeps it.
                    updateTransfer(id) { t ->
                        if (t.isFinished) t
                        else t.copy(
                            status = TransferStatus.FAILED, bytesPerSec = 0L,
                            error = e.message ?: "Transfer failed",
                        )
                    }
                }
            }
        }
    }

    /**
     * Atomically replaces the transfer with [id] by the result of [block].
     */
    private fun updateTransfer(id: String, block: (Transfer) -> Transfer) {
        // Retries until no other writer replaced the list between the read and the swap;
        // contention just costs another pass.
        while (true) {
            val cur = _transfers.value
            // block can run more than once under contention, so it must be a pure copy with no
            // side effects. An unknown id leaves every element unchanged.
            val next = cur.map { if (it.id == id) block(it) else it }
            if (_transfers.compareAndSet(cur, next)) break
        }
    }

    /**
     * Queue a copy or a move. The worker walks folders and preserves relative structure.
     */
    fun enqueueTransfer(
        type: TransferKind,
        sources: List<String>,
        destDir: String,
        conflicts: Map<String, ConflictDecision>,
    ): String {
        // The random UUID is the key shared by the list entry, the controls map and the queue.
        val id = UUID.randomUUID().toString()
        // Example: destDir "/sdcard/Docs" gives "Docs", while "/" has an empty name and falls back
        // to "storage".
        val destName = File(destDir).name.ifBlank { "storage" }
        // One source "/x/a.txt" into Docs gives "a.txt → Docs"; three sources give "3 items →
        // Docs".
        val label = if (sources.size == 1) "${File(sources.first()).name} → $destName"
        else "${sources.size} items → $destName"
        // Registered before the id is queued, because runTransfer returns at once without running
        // anything when no control exists.
        controls[id] = TransferControl()
        _transfers.update { current ->
            current + Transfer(
                id = id, type = type,
                sources = sources, destDir = destDir, label = label, conflicts = conflicts,
            )
        }
        // Any Throwable from starting the service is ignored, so the job is still queued and runs
        // in this scope.
        try { FileTransferService.start(appContext) } catch (_: Throwable) {}
        // Queued last, after the list entry exists, so findTransfer in the worker sees it.
        queue.trySend(id)
        return id
    }

    /**
     * Queue a compress into a zip at destDir.
     * @param zipName final filename; a trailing ".zip" is dropped
     * @param password null = no encryption, String = AES-256
     * @param encryptFileNames hide the original paths inside an encrypted zip
     */
    fun enqueueCompress(
        sources: List<String>, destDir: String, zipName: String,
        password: String?, encryptFileNames: Boolean,
    ): String {
        val id = UUID.randomUUID().toString()
        // Example: " Photos.zip " trims to "Photos" and the label becomes "Photos.zip"; a blank
        // name becomes "Archive".
        val base = zipName.trim().removeSuffix(".zip").ifBlank { "Archive" }
        // A blank password counts as no password, so the archive is written without encryption.
        val pwd = password?.takeIf { it.isNotBlank() }
        val label = "$base.zip"
        controls[id] = TransferControl()
        // encryptFileNames is kept only together with a non-blank password.
        _transfers.update { current ->
            current + Transfer(
                id = id, type = TransferKind.COMPRESS,
                sources = sources, destDir = destDir, label = label,
                zipName = base, password = pwd, encryptFileNames = encryptFileNames && pwd != null,
            )
        }
        try { FileTransferService.start(appContext) } catch (_: Throwable) {}
        queue.trySend(id)
        return id
    }

    /**
     * Queue an extract of an archive into destParentDir.
     */
    fun enqueueExtract(archivePath: String, destParentDir: String, password: String?): String {
        // Follows the same order as enqueueTransfer: control first, then list entry, then queue.
        val id = UUID.randomUUID().toString()
        val label = "Extracting ${File(archivePath).name}"
        controls[id] = TransferControl()
        // Marked with ProgressUnit.ENTRIES, so the byte fields later carry the counts the
        // extractor reports.
        _transfers.update { current ->
            current + Transfer(
                id = id, type = TransferKind.EXTRACT,
                sources = listOf(archivePath), destDir = destParentDir, label = label,
                progressUnit = ProgressUnit.ENTRIES,
                password = password?.takeIf { it.isNotBlank() },
            )
        }
        try { FileTransferService.start(appContext) } catch (_: Throwable) {}
        queue.trySend(id)
        return id
    }

    /**
     * Pause all unfinished transfers.
     */
    fun pauseAll() {
        // Works on a snapshot. Unlike pauseTransfer, it also sets QUEUED entries to PAUSED, and
        // their flag makes the worker wait once it reaches them.
        _transfers.value.filter { !it.isFinished }.forEach {
            controls[it.id]?.paused = true
            updateTransfer(it.id) { t ->
                if (t.isFinished) t else t.copy(status = TransferStatus.PAUSED, bytesPerSec = 0L)
            }
        }
    }

    /**
     * Cancel all active (unfinished) transfers.
     */
    fun cancelAll() {
        // Each unfinished id goes through cancelTransfer, so queued, paused and running jobs are
        // treated alike.
        _transfers.value.filter { !it.isFinished }.forEach { cancelTransfer(it.id) }
    }

    /**
     * Remove terminal entries from the list.
     */
    fun clearFinished() {
        // Only list entries are dropped. A worker that later updates a removed id changes nothing,
        // because updateTransfer finds no match.
        _transfers.update { current -> current.filter { !it.isFinished } }
    }

    /**
     * Pause a running transfer.
     */
    fun pauseTransfer(id: String) {
        // The flag is set whatever the status, so a still-queued transfer also waits at its start.
        // The status shows PAUSED only if it was RUNNING.
        controls[id]?.paused = true
        updateTransfer(id) { t ->
            if (t.status == TransferStatus.RUNNING) t.copy(status = TransferStatus.PAUSED, bytesPerSec = 0L) else t
        }
    }

    /**
     * Resume a paused transfer; it goes back to RUNNING if its worker had already started, else to QUEUED.
     */
    fun resumeTransfer(id: String) {
        // A missing control yields a null started value below, which defaults to resuming as
        // RUNNING.
        val control = controls[id]
        control?.paused = false
        // started is false while runTransfer is still in its initial pause wait or has not reached
        // this id, so the status returns to QUEUED instead.
        val resume = control?.started ?: true
        updateTransfer(id) { t ->
            if (t.status == TransferStatus.PAUSED) {
                // Only PAUSED entries change. The worker is released by the cleared flag, not by
                // this status.
                t.copy(status = if (resume) TransferStatus.RUNNING else TransferStatus.QUEUED)
            } else t
        }
        // Restarted in case it stopped while the work was paused; failures are ignored as in the
        // enqueue methods.
        try { FileTransferService.start(appContext) } catch (_: Throwable) {}
    }

    /**
     * Cancel a transfer that hasn't finished yet.
     */
    fun cancelTransfer(id: String) {
        // Clearing paused releases any pause wait, so the worker promptly reaches its cancelled
        // check.
        controls[id]?.let { it.cancelled = true; it.paused = false }
        // Terminal states are kept, so cancelling a completed transfer does not relabel it.
        updateTransfer(id) { t ->
            if (!t.isFinished) t.copy(status = TransferStatus.CANCELLED, bytesPerSec = 0L) else t
        }
    }

    /**
     * Re-queue a finished transfer with the same request.
     */
    fun retryTransfer(id: String) {
        // Only terminal transfers can be retried; running or queued ones return unchanged.
        val t = findTransfer(id) ?: return
        if (!t.isFinished) return
        // A fresh control drops the old cancelled, paused and started flags, which would otherwise
        // stop the rerun at once.
        controls[id] = TransferControl()
        // Progress is reset but the original sources, destination, conflicts and compress options
        // are kept, so the same request runs again.
        updateTransfer(id) { t2 ->
            t2.copy(
                status = TransferStatus.QUEUED, movedBytes = 0L, currentName = "", bytesPerSec = 0L,
                fileProgress = emptyList(), error = null,
            )
        }
        try { FileTransferService.start(appContext) } catch (_: Throwable) {}
        queue.trySend(id)
    }

    /**
     * Run the transfer [id] once it is no longer paused.
     */
    private suspend fun runTransfer(id: String) {
        // Without a registered control there is nothing to run and the id is skipped.
        val control = controls[id] ?: return
        // Respect Pause by waiting.
        while (control.paused && !control.cancelled) delay(150L)
        // Set after the wait, so a resume during the wait moves PAUSED back to QUEUED rather than
        // RUNNING.
        control.started = true
        // Read after the wait so the worker uses the list state from that moment.
        val transfer = findTransfer(id) ?: return
        // Cancelled while queued or paused: marked CANCELLED without touching any file.
        if (control.cancelled) {
            updateTransfer(id) { it.copy(status = TransferStatus.CANCELLED) }
            return
        }
        // Compress and extract have their own workers; everything below handles COPY and MOVE.
        if (transfer.type == TransferKind.COMPRESS) {
            runCompress(id, transfer, control)
            return
        }
        if (transfer.type == TransferKind.EXTRACT) {
            runExtract(id, transfer, control)
            return
        }

        // Build the exact (source file, destination file) list first so the progress total is real.
        val jobs = ArrayList<Pair<File, File>>()
        val dirs = ArrayList<File>()
        var totalBytes = 0L
        // Records whether any REPLACE happened, so the copy loop deletes existing target files
        // before writing them.
        var replacedAny = false
        // Map each top-level source -> resolved destination path (handles conflict resolution).
        val resolvedDest = LinkedHashMap<String, String>()
        // Top-level sources moved by rename; their bytes are not copied and they are not deleted
        // afterwards.
        val handledTop = HashSet<String>()
        for (srcPath in transfer.sources) {
            val src = File(srcPath)
            // Sources that vanished since queueing are skipped without error.
            if (!src.exists()) continue
            var dest = File(transfer.destDir, src.name)
            if (dest.exists()) {
                // SKIP drops the source, REPLACE overwrites, and any other or missing decision
                // picks a free name via FileNameValidator.uniqueName.
                when (transfer.conflicts[srcPath]) {
                    ConflictDecision.SKIP -> continue
                    ConflictDecision.REPLACE -> {
                        replacedAny = true
                        // Only a file target is deleted up front. An existing directory is kept
                        // and merged into, with its clashing files replaced one by one in the copy
                        // loop.
                        if (dest.isFile) runCatching { dest.delete() }
                    }
                    else -> dest = File(transfer.destDir, FileNameValidator.uniqueName(transfer.destDir, src.name))
                }
            }
            // Remembered for the path listener, which is told about moves only after the copy
            // succeeds.
            resolvedDest[src.absolutePath] = dest.absolutePath

            // MOVE onto a free name: try an atomic rename first, no byte copy.
            if (transfer.type == TransferKind.MOVE && !dest.exists() && src.renameTo(dest)) {
                // Renamed sources are complete: they add no jobs and no bytes to the total.
                handledTop.add(src.absolutePath)
            } else if (src.isDirectory) {
                dirs.add(dest)
                // walkTopDown yields src itself first with an empty relative path; that entry is
                // skipped because dest is already in dirs.
                for (f in src.walkTopDown()) {
                    val rel = f.relativeTo(src).path
                    if (f.isDirectory) {
                        if (rel.isNotEmpty()) dirs.add(File(dest, rel))
                        continue
                    }
                    if (f.isFile) {
                        jobs.add(f to File(dest, rel))
                        // Example: a folder with files of 3 MB and 1 MB plus a single 2 MB file
                        // gives a totalBytes of 6 MB.
                        totalBytes += f.length()
                    }
                }
            } else {
                jobs.add(src to dest)
                totalBytes += src.length()
            }
        }

        // fileProgress is built in jobs order, so its index matches the index each copy coroutine
        // uses below.
        updateTransfer(id) { t ->
            t.copy(
                status = TransferStatus.RUNNING, totalBytes = totalBytes,
                fileProgress = jobs.map { (sf, _) -> FileProgress(path = sf.absolutePath, name = sf.name, total = sf.length()) },
            )
        }

        // These counters are shared by all concurrent copy coroutines, hence the atomic types.
        val copied = AtomicLong(0L)
        val fileDone = AtomicLongArray(jobs.size)
        val fileCompleted = AtomicIntegerArray(jobs.size)
        val currentName = AtomicReference("")
        // This suspends rather than blocking, so paused copies hold no IO thread. Throwing
        // InterruptedException lets the catch below mark the transfer CANCELLED.
        val waitIfPaused: suspend () -> Unit = {
            while (control.paused && !control.cancelled) delay(150L)
            if (control.cancelled) throw InterruptedException("cancelled")
        }

        // Called from several coroutines at once; the compare-and-set in updateTransfer keeps
        // their updates from overwriting each other.
        fun publishCopyProgress(speed: Long) = updateTransfer(id) { t ->
            val done = LongArray(jobs.size) { fileDone.get(it) }
            val completed = BooleanArray(jobs.size) { fileCompleted.get(it) != 0 }
            t.copy(
                movedBytes = copied.get(), currentName = currentName.get(), bytesPerSec = speed,
                fileProgress = moveItems(t.fileProgress, done, completed),
            )
        }

        try {
            // Every target directory, empty ones included, exists before any file is opened for
            // writing.
            for (dir in dirs) dir.mkdirs()
            // Every job is launched at once as a child on the IO dispatcher. The scope returns
            // when all finish, and the first exception cancels the rest and is rethrown to the
            // catches below.
            coroutineScope {
                val startedAt = System.currentTimeMillis()
                jobs.forEachIndexed { index, (source, target) ->
                    launch {
                        // Checked before opening the files, so a job that has not started waits
                        // without holding any open streams.
                        waitIfPaused()
                        currentName.set(source.name)
                        // Only when a REPLACE happened; otherwise FileOutputStream overwrites the
                        // target anyway, and the names were already made unique.
                        if (replacedAny && target.isFile) target.delete()
                        source.inputStream().use { input ->
                            FileOutputStream(target).use { output ->
                                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    // Checked between buffer reads, so pause and cancel take
                                    // effect mid-file.
                                    waitIfPaused()
                                    val read = input.read(chunk)
                                    if (read < 0) break
                                    output.write(chunk, 0, read)
                                    // index is the job's position, so each file's counter lines up
                                    // with its fileProgress entry.
                                    fileDone.addAndGet(index, read.toLong())
                                    copied.addAndGet(read.toLong())
                                }
                            }
                        }
                        fileCompleted.set(index, 1)
                        // The speed is averaged since start. Example: 50,000,000 bytes after
                        // 10,000 ms gives 5,000,000 B/s.
                        val elapsed = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
                        publishCopyProgress(copied.get() * 1000L / elapsed)
                    }
                }
            }
            // Catches a cancel that arrived after the last chunk of every file had already been
            // read.
            if (control.cancelled) throw InterruptedException("cancelled")
            if (transfer.type == TransferKind.MOVE) {
                // Delete what is left of the sources that weren't renamed in place.
                val leftovers = transfer.sources
                    .filter { transfer.conflicts[it] != ConflictDecision.SKIP }
                    .filter { !handledTop.contains(File(it).absolutePath) }
                    .map { File(it) }
                // Deletion errors are ignored; the copies are already complete at this point.
                runCatching { FastIo.deleteTrees(leftovers) }
                pathListener?.let { listener ->
                    for ((from, to) in resolvedDest) {
                        // Reported only for sources that no longer exist, i.e. renamed or actually
                        // deleted.
                        if (!File(from).exists()) listener.onMoved(from, to)
                    }
                }
            }
            // Forces the totals to full, since the counters can lag behind the last published
            // progress.
            updateTransfer(id) { t ->
                t.copy(
                    status = TransferStatus.COMPLETED, movedBytes = totalBytes, currentName = "", bytesPerSec = 0L,
                    fileProgress = t.fileProgress.map { it.copy(bytesMoved = it.total, done = true) },
                )
            }
        } catch (e: InterruptedException) {
            // Reached through waitIfPaused or the check above. Files already copied are left in
            // place.
            updateTransfer(id) { it.copy(status = TransferStatus.CANCELLED, bytesPerSec = 0L) }
        } catch (e: CancellationException) {
            // Coroutine cancellation is passed on rather than recorded as a failure.
            throw e
        } catch (e: Exception) {
            updateTransfer(id) {
                it.copy(status = TransferStatus.FAILED, bytesPerSec = 0L, error = e.message ?: "Transfer failed")
            }
        }
    }

    // ============================================================----
    // COMPRESS via Zip4j (AES-256 capable)
    // ============================================================----

    private suspend fun runCompress(id: String, transfer: Transfer, control: TransferControl) {
        // Hidden names require a password; without one the flag is ignored.
        val encryptNames = transfer.encryptFileNames && !transfer.password.isNullOrBlank()

        // Directory entries are stored uncompressed and never encrypted. File entries are deflated
        // at normal level and AES-256 encrypted when a password is set.
        fun zipParameters(name: String, store: Boolean) = ZipParameters().apply {
            fileNameInZip = name
            compressionMethod = if (store) CompressionMethod.STORE else CompressionMethod.DEFLATE
            if (!store) compressionLevel = CompressionLevel.NORMAL
            if (!store && !transfer.password.isNullOrBlank()) {
                isEncryptFiles = true
                encryptionMethod = EncryptionMethod.AES
                aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
            }
        }

        // Build the queue of EXACT entries that will be added, with stored names resolved to relative
        // paths rooted at each selected item's parent. With hidden names, files are stored as
        // payload/000001… and the real paths go into a manifest entry.
        val nameManifest = ArrayList<ArchiveNameManifest.Record>()
        val entries = ArrayList<PlannedEntry>()
        var nextAnon = 1
        var totalBytes = 0L

        for (srcPath in transfer.sources) {
            val root = File(srcPath)
            if (!root.exists()) continue
            val parent = root.parentFile
            val items = if (root.isDirectory) root.walkTopDown() else sequenceOf(root)
            for (item in items) {
                // Paths are relative to the root's parent, so selecting "/sdcard/Pics" yields
                // "Pics" and "Pics/a.jpg". A root without a parent falls back to its own name.
                val rel = parent?.let { item.relativeTo(it).path } ?: item.name
                // Backslashes become forward slashes, the separator zip entry names use.
                val stored = rel.replace('\\', '/')
                if (item.isDirectory) {
                    // Every directory goes into the manifest, but its entry is written only when
                    // names are visible. With hidden names the manifest alone records the folder
                    // structure.
                    nameManifest.add(ArchiveNameManifest.Record("", stored, true))
                    if (!encryptNames) {
                        // Normalises to exactly one trailing slash, which marks a directory entry.
                        val dirStored = stored.trimEnd('/') + "/"
                        entries.add(PlannedEntry(null, dirStored, stored, isDir = true))
                    }
                } else if (item.isFile) {
                    val storedName = if (encryptNames) "payload/" + nextAnon.toString().padStart(6, '0') else stored
                    // Advances for each file in walk order, so anonymous names are numbered in the
                    // same order as the files.
                    nextAnon += 1
                    entries.add(PlannedEntry(item, storedName, stored, isDir = false))
                    if (encryptNames) nameManifest.add(ArchiveNameManifest.Record(storedName, stored, false))
                    totalBytes += item.length()
                }
            }
        }
        // Thrown outside the try below, so the dispatcher loop catches it and marks the transfer
        // FAILED with this message.
        if (entries.isEmpty() && nameManifest.isEmpty()) throw IllegalStateException("None of the selected items are available.")

        // Picks a free name, so an existing archive in destDir is never overwritten.
        val outName = FileNameValidator.uniqueName(transfer.destDir, (transfer.zipName ?: "Archive") + ".zip")
        val outFile = File(transfer.destDir, outName)
        // Only file entries get a progress row, in entry order; directory entries are left out.
        updateTransfer(id) { t ->
            t.copy(
                status = TransferStatus.RUNNING, totalBytes = totalBytes, currentName = outFile.name,
                fileProgress = entries.mapNotNull { entry ->
                    entry.file?.let { f -> FileProgress(path = f.absolutePath, name = f.name, total = f.length()) }
                },
            )
        }

        var bytesDone = 0L
        var windowBytes = 0L
        var lastTick = System.currentTimeMillis()
        val buffer = ByteArray(1024 * 1024)
        // The file slots 0..fileCount-1 match the fileProgress rows built above.
        val fileCount = entries.count { it.file != null }
        val fileDone = LongArray(fileCount)
        val fileCompleted = BooleanArray(fileCount)
        var currentName = outFile.name
        // Starts at -1 and is pre-incremented per file, so the first file gets slot 0.
        var fileIndex = -1

        // Sends the plain arrays' current values; the fields are read inside the update.
        fun publishProgress(speed: Long) = updateTransfer(id) { t ->
            t.copy(
                movedBytes = bytesDone, currentName = currentName, bytesPerSec = speed,
                fileProgress = moveItems(t.fileProgress, fileDone, fileCompleted),
            )
        }

        fun markCompleted() = updateTransfer(id) { t ->
            t.copy(
                status = TransferStatus.COMPLETED, movedBytes = totalBytes, currentName = outFile.name,
                bytesPerSec = 0L, fileProgress = t.fileProgress.map { it.copy(bytesMoved = it.total, done = true) },
                outputPath = outFile.absolutePath,
            )
        }

        // Unencrypted archives of at least two files and 8 MiB try the fast path first; if it fails
        // without being cancelled, the archive is written again below.
        if (transfer.password.isNullOrBlank() && fileCount >= 2 && totalBytes >= 8_388_608L) {
            // This path only runs without a password, so hidden names and the manifest never apply
            // to it.
            val written = AtomicLong(0L)
            val fileWritten = AtomicLongArray(fileCount)
            val fileSizes = LongArray(fileCount)
            // Maps entry index to file slot, with -1 for directories. Example: entries [dir,
            // fileA, fileB] give [-1, 0, 1].
            val slotOf = IntArray(entries.size) { -1 }
            var slot = 0
            entries.forEachIndexed { index, entry ->
                entry.file?.let { file ->
                    slotOf[index] = slot
                    fileSizes[slot] = file.length()
                    slot++
                }
            }
            // Blocks the thread with Thread.sleep instead of suspending. The CancellationException
            // it throws is captured by runCatching like any other error.
            val checkPaused = {
                while (control.paused && !control.cancelled) Thread.sleep(150L)
                if (control.cancelled) throw CancellationException("cancelled")
            }
            // All failures, cancellation included, end up in result and are examined below rather
            // than thrown.
            val result = runCatching {
                outFile.parentFile?.mkdirs()
                coroutineScope {
                    val startedAt = System.currentTimeMillis()
                    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                    ZipOutputStream(FileOutputStream(outFile).buffered()).use { zip ->
                        entries.forEachIndexed { index, entry ->
                            checkPaused()
                            currentName = entry.file?.name ?: entry.relativePath
                            // putNextEntry gets store = true only for directory entries.
                            zip.putNextEntry(zipParameters(entry.entryPath, entry.isDir))
                            val file = entry.file
                            if (file != null) {
                                val fileSlot = slotOf[index]
                                file.inputStream().buffered().use { input ->
                                    while (true) {
                                        checkPaused()
                                        val read = input.read(chunk)
                                        if (read < 0) break
                                        zip.write(chunk, 0, read)
                                        fileWritten.addAndGet(fileSlot, read.toLong())
                                        bytesDone = written.addAndGet(read.toLong())
                                    }
                                }
                                // Set to the size read before writing, which can differ from the
                                // bytes actually read if the file changed.
                                fileDone[fileSlot] = fileSizes[fileSlot]
                                fileCompleted[fileSlot] = true
                                val elapsed = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
                                // Published once per finished file, with the speed averaged since
                                // this attempt began.
                                publishProgress(bytesDone * 1000L / elapsed)
                            }
                            zip.closeEntry()
                        }
                    }
                }
            }
            // A success still counts as cancelled if the flag was raised after the last check.
            if (result.isSuccess && !control.cancelled) {
                markCompleted()
                return
            }
            // The partial archive is removed before either reporting the cancel or rewriting it
            // below.
            runCatching { outFile.delete() }
            if (control.cancelled) {
                updateTransfer(id) { it.copy(status = TransferStatus.CANCELLED, bytesPerSec = 0L) }
                return
            }
            // The counters are reset so the second attempt reports progress from zero. fileIndex
            // was not used by the fast path and is still -1.
            bytesDone = 0L
            fileDone.fill(0L)
            fileCompleted.fill(false)
        }

        try {
            outFile.parentFile?.mkdirs()
            val output = FileOutputStream(outFile).buffered()
            // The password is handed to the stream here; zipParameters decides per entry whether
            // encryption applies.
            val zip = if (!transfer.password.isNullOrBlank()) {
                ZipOutputStream(output, transfer.password.toCharArray())
            } else {
                ZipOutputStream(output)
            }
            zip.use {
                for (entry in entries) {
                    // Checked at each entry boundary; suspends without holding a thread while
                    // paused.
                    while (control.paused && !control.cancelled) delay(150L)
                    if (control.cancelled) throw InterruptedException("cancelled")
                    currentName = entry.file?.name ?: entry.relativePath
                    zip.putNextEntry(zipParameters(entry.entryPath, entry.isDir))
                    val file = entry.file
                    if (file != null) {
                        // Slots are handed out in entry order, matching the fileProgress rows.
                        val fileSlot = ++fileIndex
                        var fileBytes = 0L
                        file.inputStream().buffered().use { input ->
                            while (true) {
                                // Publishes zero speed once so the UI stops showing a rate.
                                // Afterwards the window is restarted so the paused time does not
                                // count towards the speed.
                                if (control.paused) {
                                    publishProgress(0L)
                                    while (control.paused && !control.cancelled) delay(150L)
                                    windowBytes = 0L
                                    lastTick = System.currentTimeMillis()
                                }
                                if (control.cancelled) throw InterruptedException("cancelled")
                                val read = input.read(buffer)
                                if (read < 0) break
                                zip.write(buffer, 0, read)
                                bytesDone += read
                                fileBytes += read
                                fileDone[fileSlot] = fileBytes
                                windowBytes += read
                                // Publish progress and speed at most every 300 ms.
                                val now = System.currentTimeMillis()
                                if (now - lastTick >= 300L) {
                                    // Speed of the last window only. Example: 1,500,000 bytes over
                                    // 300 ms gives 5,000,000 B/s.
                                    publishProgress(windowBytes * 1000L / (now - lastTick).coerceAtLeast(1L))
                                    windowBytes = 0L
                                    lastTick = now
                                }
                            }
                        }
                        // Set to the file's current length so the row reads full even if fewer
                        // bytes were read.
                        fileDone[fileSlot] = file.length()
                        fileCompleted[fileSlot] = true
                    }
                    zip.closeEntry()
                }
                // Written after all payload entries. It is only reached with a password, so the
                // manifest is always encrypted as well.
                if (encryptNames) {
                    val manifestBytes = ArchiveNameManifest.encode(nameManifest)
                    // Uses file parameters, so the manifest entry is deflated and AES-encrypted
                    // like the payload.
                    zip.putNextEntry(zipParameters(".fylo-encrypted-names", false))
                    zip.write(manifestBytes)
                    zip.closeEntry()
                }
            }
            // Catches a cancel raised after the last read check.
            if (control.cancelled) throw InterruptedException("cancelled")
            updateTransfer(id) { t ->
                t.copy(
                    status = TransferStatus.COMPLETED, movedBytes = totalBytes, currentName = outFile.name,
                    bytesPerSec = 0L, fileProgress = t.fileProgress.map { it.copy(bytesMoved = it.total, done = true) },
                    outputPath = outFile.absolutePath,
                )
            }
        } catch (e: InterruptedException) {
            // Remove the partial zip on cancel.
            runCatching { outFile.delete() }
            // Cancellation reaches here from the pause/cancel checks above; the zip is removed
            // first.
            updateTransfer(id) { it.copy(status = TransferStatus.CANCELLED, bytesPerSec = 0L) }
        } catch (e: Exception) {
            // Any other error also deletes the incomplete archive before it is marked FAILED.
            runCatching { outFile.delete() }
            updateTransfer(id) {
                it.copy(status = TransferStatus.FAILED, bytesPerSec = 0L, error = e.message ?: "Couldn't create the ZIP")
            }
        }
    }

    private suspend fun runExtract(id: String, transfer: Transfer, control: TransferControl) {
        // A transfer without sources fails right away instead of reaching the extractor.
        val archivePath = transfer.sources.firstOrNull() ?: run {
            updateTransfer(id) { it.copy(status = TransferStatus.FAILED, error = "No archive to extract") }
            return
        }
        // The archive's own name is shown until the first progress callback names an entry.
        updateTransfer(id) { it.copy(status = TransferStatus.RUNNING, currentName = File(archivePath).name) }
        // Progress goes straight into the list from the callback; the outcome comes back as a
        // Result handled below.
        val result = archiveExtractor.extract(archivePath, transfer.destDir, transfer.password) { progress ->
            while (control.paused && !control.cancelled) Thread.sleep(150L)
            if (control.cancelled) throw InterruptedException("cancelled")
            updateTransfer(id) {
                // The reported totals are stored in the byte fields, interpreted as entries
                // through the ENTRIES unit set at enqueue.
                it.copy(totalBytes = progress.total.toLong(), movedBytes = progress.done.toLong(), currentName = progress.currentName)
            }
        }
        // Checked before the Result, so a cancel wins over any success or failure the extractor
        // returned.
        if (control.cancelled) {
            updateTransfer(id) { it.copy(status = TransferStatus.CANCELLED, bytesPerSec = 0L) }
            return
        }
        result.onSuccess { out ->
            updateTransfer(id) {
                // When a total is known it fills the bar; otherwise the last reported count is
                // kept.
                it.copy(
                    status = TransferStatus.COMPLETED,
                    movedBytes = if (it.totalBytes > 0L) it.totalBytes else it.movedBytes,
                    bytesPerSec = 0L, outputPath = out,
                )
            }
        }.onFailure { e ->
            updateTransfer(id) {
                // Without an exception message, the fallback text hints at a missing password.
                it.copy(
                    status = TransferStatus.FAILED, bytesPerSec = 0L,
                    error = e.message ?: "Couldn't extract. If it's password-protected, enter the password.",
                )
            }
        }
    }

    /**
     * One zip entry to write: [file] is null for directory entries.
     */
    // One entry of a planned compress run: the file on disk, the name it is
    // stored under in the archive and its original name.
    private class PlannedEntry(
        val file: File?,
        val entryPath: String,
        val relativePath: String,
        val isDir: Boolean,
    )

    /**
     * Per-transfer flags polled by the workers; [started] is set once the worker has begun.
     */
    class TransferControl {
        @Volatile
        var paused: Boolean = false

        @Volatile
        var cancelled: Boolean = false

        @Volatile
        var started: Boolean = false
    }

    // Zips [entries] into [archive] on the IO dispatcher while a ticker
    // refreshes per-folder progress and reports it every 300 ms.
    private suspend fun compressWithProgress(
        archive: File,
        entries: ArrayList<PlannedEntry>,
        control: TransferControl,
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
        // Written only by the ticker coroutine below.
        var bytesDone = 0L
        var currentName = ""
        coroutineScope {
            // Runs beside the write and publishes a snapshot every 300 ms until it is cancelled.
            val ticker = launch {
                var lastBytes = 0L
                var lastTime = System.currentTimeMillis()
                while (isActive) {
                    delay(300L)
                    val now = System.currentTimeMillis()
                    // Copies the atomic per-folder counters into the plain arrays that
                    // emitProgress callers read.
                    bytesDone = copied.get()
                    for (i in 0 until folderCount) {
                        folderBytes[i] = folderCopied.get(i)
                        // A folder counts as finished once its copied bytes reach its total, so a
                        // zero-byte folder is finished at the first tick.
                        folderFinished[i] = folderBytes[i] >= folderTotals[i]
                    }
                    // The interval is clamped to at least 1 ms to avoid dividing by zero. For
                    // example, 600,000 bytes over 300 ms gives 2,000,000 B/s. Speed reads 0 once
                    // control is cancelled.
                    val speed = if (control.cancelled) 0L else (bytesDone - lastBytes) * 1000L / (now - lastTime).coerceAtLeast(1L)
                    lastBytes = bytesDone
                    currentName = archive.name
                    emitProgress(bytesDone, currentName, speed)
                    lastTime = now
                }
            }
            // The blocking write runs on IO, so the ticker keeps its 300 ms rhythm alongside it.
            withContext(Dispatchers.IO) {
                FastIo.writeZip(
                    archive,
                    entries.map { ZipEntrySource(it.file, it.entryPath, it.isDir) },
                    appContext.cacheDir,
                ) { stream, index ->
                    ProgressInputStream(stream, checkCancelled) { n ->
                        copied.addAndGet(n)
                        // Entries outside any tracked folder are mapped to -1.
                        val folder = folderOfEntry[index]
                        // Only tracked folders get their counter bumped; every byte still counts
                        // towards copied.
                        if (folder >= 0) {
                            folderCopied.addAndGet(folder, n)
                        }
                    }
                }
            }
            // Stopped once the write returns. If writeZip throws, coroutineScope cancels the
            // ticker too and rethrows.
            ticker.cancel()
        }
    }

    // Copies every source/target pair with [workerCount] IO workers pulling
    // from a shared index, while a ticker reports progress every 300 ms.
    private suspend fun copyWithProgress(
        pairs: ArrayList<Pair<File, File>>,
        control: TransferControl,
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
            // Measures speed over each 300 ms interval, starting from the count already present
            // when called.
            val ticker = launch {
                var lastBytes = copied.get()
                var lastTime = System.currentTimeMillis()
                while (isActive) {
                    delay(300L)
                    val now = System.currentTimeMillis()
                    val bytes = copied.get()
                    val speed = if (control.cancelled) 0L else (bytes - lastBytes) * 1000L / (now - lastTime).coerceAtLeast(1L)
                    emitProgress(speed)
                    lastTime = now
                    lastBytes = bytes
                }
            }
            // Shared claim counter: getAndIncrement hands each index to exactly one worker.
            val nextIndex = AtomicInteger(0)
            // Example: with 3 workers and 10 pairs, indices 0..9 are each claimed once and every
            // worker exits on its first index of 10 or more. With workerCount 0 nothing is copied.
            val workers = List(workerCount) {
                launch(Dispatchers.IO) {
                    while (true) {
                        val index = nextIndex.getAndIncrement()
                        if (index >= pairs.size) {
                            break
                        }
                        val (src, dst) = pairs[index]
                        currentName.set(src.name)
                        // A target of the same size is taken as already copied.
                        if (!overwrite && dst.exists() && dst.length() == src.length()) {
                            copied.addAndGet(src.length())
                            fileCopied.set(index, src.length())
                            fileDone.set(index, 1)
                            continue
                        }
                        // Parent directories are created per file, so pairs need no separate
                        // directory pass.
                        dst.parentFile?.mkdirs()
                        FastIo.copyFile(src, dst, checkCancelled) { n ->
                            copied.addAndGet(n)
                            fileCopied.addAndGet(index, n)
                        }
                        // Keeping the modification time is best effort; a failure leaves the file
                        // copied.
                        runCatching { dst.setLastModified(src.lastModified()) }
                        fileDone.set(index, 1)
                    }
                }
            }
            // Waits for every worker before stopping the ticker, so the last interval is still
            // reported while work finishes.
            workers.joinAll()
            ticker.cancel()
        }
    }

    /**
     * Returns the same read-only flow as transfers.
     */
    fun allTransfers(): StateFlow<List<Transfer>> = transfers
    /**
     * Reads the current snapshot, so the result can be stale by the time the caller uses it; null
     * if no entry has the id.
     */
    fun findTransfer(id: String): Transfer? = _transfers.value.firstOrNull { it.id == id }
}
