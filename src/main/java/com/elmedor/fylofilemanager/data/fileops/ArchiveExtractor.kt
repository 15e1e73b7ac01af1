/*
 * Unpacks ZIP, 7z, RAR, TAR, GZIP and TAR.GZ archives into a new folder under a chosen parent, and
 * copies single ZIP entries into a cache directory. extract checks the file, runs a ZIP safety
 * preflight through the preview reader, picks the folder name, then hands off to a per-format
 * routine. Entry paths read from ZIP, 7z, RAR and TAR archives pass through resolveEntry, which
 * refuses any path that would land outside the destination. ZIP and 7z first plan the work by
 * making directories and skipping kept files, then feed the rest to runParallel. Its workers each
 * open their own archive handle and report through a synchronized ProgressCounter.
 */
package com.elmedor.fylofilemanager.data.fileops

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import unnamed.ArchiveNameManifest
import unnamed.FileNameValidator
import unnamed.RarErrorMessages

/**
 * previewReader is used only by the ZIP preflight in extract, and can be replaced through the
 * constructor.
 */
class ArchiveExtractor(private val previewReader: ArchivePreviewReader = ArchivePreviewReader()) {

    /**
     * Returns the absolute path of the created folder. onProgress runs on IO dispatcher threads
     * rather than the caller's thread.
     */
    @Suppress("CognitiveComplexMethod", "LongMethod")
    suspend fun extract(
        archivePath: String,
        destParentDir: String,
        password: String? = null,
        overwrite: Boolean = true,
        onProgress: (ArchiveProgress) -> Unit = {}
    ): Result<String> = withContext(Dispatchers.IO) {
        // Any failure here, including the require checks below, becomes a failed Result instead of
        // a thrown exception.
        runCatching {
            val archive = File(archivePath)
            // Checked before type detection so a missing path fails with a clear message.
            if (!archive.exists()) throw IllegalArgumentException("Archive not found.")
            val type = detectArchiveType(archive)
            // UNKNOWN is rejected here, before any folder is created, so the UNKNOWN branch of the
            // dispatch below is not reached.
            if (type == ArchiveType.UNKNOWN) {
                throw IllegalArgumentException("Unsupported archive format: ${archive.name}")
            }
            if (type == ArchiveType.ZIP) {
                // getOrNull means a preview error skips the preflight rather than blocking
                // extraction; the checks apply only when a listing was produced.
                val preview = previewReader.readPreview(archive.absolutePath).getOrNull()
                if (preview?.listingAvailable == true) {
                    require(preview.isSafeToOpen) {
                        preview.notice ?: "ZIP contains an unsafe entry path."
                    }
                    // Size and modification time must equal the values the preview recorded. If
                    // the preview saw 1,000 bytes and the file now has 1,200, extraction is
                    // refused.
                    require(
                        archive.length() == preview.archiveSizeBytes &&
                            archive.lastModified() == preview.archiveLastModified,
                    ) { "Archive changed during its safety check. Open the preview again." }
                }
            }
            // baseName drops .tar.gz and .tgz as a whole, so "photos.tar.gz" gives a folder named
            // from "photos".
            val base = baseName(archive.name)
            // The folder name comes from FileNameValidator.resolve applied to the base name. The
            // mkdirs result is not checked, so a failure only shows up when entries are written.
            val destDir = File(destParentDir, FileNameValidator.resolve(destParentDir, base))
            destDir.mkdirs()

            when (type) {
                ArchiveType.ZIP -> extractZip(archive, destDir, password, overwrite, onProgress)
                ArchiveType.SEVEN_Z -> extract7z(archive, destDir, password, overwrite, onProgress)
                ArchiveType.RAR -> extractRar(archive, destDir, password, overwrite, onProgress)
                // The stream opened here is closed by the use block inside extractTar.
                ArchiveType.TAR -> extractTar(
                    FileInputStream(archive).buffered(), destDir, overwrite, onProgress
                )
                ArchiveType.GZIP -> extractGzip(archive, destDir, overwrite, onProgress)
                // gzipStream closes the file stream itself if the gzip header cannot be read.
                ArchiveType.TAR_GZIP -> extractTar(
                    gzipStream(FileInputStream(archive).buffered()),
                    destDir, overwrite, onProgress
                )
                ArchiveType.UNKNOWN -> throw IllegalStateException("Unsupported archive format: ${archive.name}")
            }
            destDir.absolutePath
        }
    }

    /**
     * Decided from the name alone; no file contents are read.
     */
    fun isZipName(name: String): Boolean =
        detectArchiveTypeByName(name) == ArchiveType.ZIP

    fun isSupportedArchive(name: String): Boolean =
        detectArchiveTypeByName(name) != ArchiveType.UNKNOWN

    /**
     * Maps a legacy RAR failure to a message by searching the lowercased class simple name and
     * message. The first matching branch wins. A message of "CRC error" gives the integrity text,
     * and "rar5 encrypted" gives the RAR5 text rather than the password text.
     */
    @Suppress("CognitiveComplexMethod")
    private fun rarErrorMessage(failure: Throwable, password: String?): String {
        val message = failure.message?.lowercase().orEmpty()
        val name = failure.javaClass.simpleName.lowercase()
        return when {
            name.contains("v5") || "version 5" in message || "rar5" in message ->
                "This is a RAR5 archive, which Fylo's RAR4 engine can't read. Re-saving it as ZIP, 7z, or RAR4 will open here."
            "password" in message || "encrypt" in name || "encrypt" in message ||
                "decipher" in name || "decipher" in message || "crypt" in name || "crypt" in message ->
                if (password.isNullOrEmpty()) "This RAR archive is password protected."
                else "That password didn't work for this RAR archive."
            "crc" in name || "crc" in message ->
                "This RAR archive failed its integrity check, so it's damaged or was not fully downloaded."
            "notimplemented" in name || "not implemented" in message ->
                "This RAR archive uses a compression mode Fylo's RAR engine doesn't implement."
            "volume" in name || "volume" in message ->
                "This looks like one part of a multi-volume RAR set. Open the first part — usually the one ending .part1.rar or .001 — and keep every part in the same folder."
            else -> failure.message?.takeIf { it.isNotBlank() } ?: "This RAR archive couldn't be read."
        }
    }

    /**
     * Plans every header in one pass, then extracts the remaining files in parallel, largest
     * first.
     */
    private suspend fun extractZip(
        archive: File,
        destDir: File,
        password: String?,
        overwrite: Boolean,
        onProgress: (ArchiveProgress) -> Unit
    ) {
        // The header list is read on a short-lived handle that is closed at once; each worker
        // opens its own handle later.
        val headers = openZip(archive, password).use { openZip -> openZip.fileHeaders.toList() }
        // More than 5,000 headers aborts extraction before any entry is written.
        require(headers.size <= 5_000) { "ZIP header count changed after safety preflight." }
        val total = headers.size

        val toExtract = ArrayList<Int>(headers.size)
        var done = 0
        headers.forEachIndexed { idx, h ->
            coroutineContext.ensureActive()
            // Kotlin's toByteArray encodes as UTF-8, so the limit is 4,096 bytes. A
            // 2,000-character name made of 3-byte characters (6,000 bytes) is rejected.
            require(h.fileName.toByteArray().size <= 4_096) {
                "ZIP decoded entry name exceeds the safe preview limit."
            }
            // resolveEntry throws on an unsafe name, which aborts the whole extraction during
            // planning.
            val outFile = resolveEntry(destDir, h.fileName)
            // Directories and kept existing files count as done at once; only indices of files to
            // write go into toExtract.
            if (h.isDirectory) {
                outFile.mkdirs()
                done++
            } else if (overwrite || !outFile.exists()) {
                toExtract.add(idx)
            } else {
                done++
            }
        }
        // Planned items are reported in one batched call, named after the last header.
        if (done > 0) onProgress(ArchiveProgress(done, total, headers.lastOrNull()?.fileName.orEmpty()))

        // Largest entries start first so a big file is not left running on one worker at the end.
        if (toExtract.size > 1) toExtract.sortByDescending { headers[it].uncompressedSize }

        // The counter starts from the planned count, so with 3 of 10 planned the first advance
        // reports 4 of 10.
        val counter = ProgressCounter(done, total, onProgress)
        val bytes = toExtract.sumOf { headers[it].uncompressedSize }
        // For example, 10 files totalling 50 MiB on a 4-core device get 4 workers.
        val workers = workerCount(toExtract.size, bytes)
        runParallel(toExtract.size, workers) { next ->
            // Each worker opens its own handle on the archive
            openZip(archive, password).use { openZip ->
                val workerHeaders = openZip.fileHeaders
                while (true) {
                    val slot = next() ?: break
                    // toExtract holds indices into the first header list and is applied to this
                    // handle's list, which relies on both handles listing headers in the same
                    // order.
                    val header = workerHeaders[toExtract[slot]]
                    coroutineContext.ensureActive()
                    // Creates parent folders on the resolveEntry path, because extractFile writes
                    // destDir plus the raw fileName.
                    resolveEntry(destDir, header.fileName).parentFile?.mkdirs()
                    openZip.extractFile(header, destDir.absolutePath, header.fileName)
                    counter.advance(header.fileName)
                }
            }
        }
        // Runs only after every worker has finished, because runParallel returns when its
        // coroutineScope completes.
        ArchiveNameManifest.decodeManifest(destDir)
    }

    /**
     * Entries that share a 7z folder share one compressed stream. Entries are grouped by folder so
     * one worker decodes a whole group in listing order, and separate groups can go to separate
     * workers.
     */
    @Suppress("CognitiveComplexMethod", "LongMethod")
    private suspend fun extract7z(
        archive: File,
        destDir: File,
        password: String?,
        overwrite: Boolean,
        onProgress: (ArchiveProgress) -> Unit
    ) {
        // The first handle reads the listing and the folder index and is then closed.
        val listing = openSevenZFile(password, archive).use { file ->
            val entries = file.entries.toList()
            entries to readFileFolderIndex(file, entries.size)
        }
        val entries = listing.first
        val folderIndex = listing.second
        val total = entries.size

        // Plan: create dirs / skip untouched, group stream entries by folder.
        val groups = LinkedHashMap<Int, MutableList<Int>>()
        var done = 0
        // Planning pass: directories, kept files and entries without a stream are handled here and
        // counted as done.
        entries.forEachIndexed { idx, e ->
            coroutineContext.ensureActive()
            val outFile = resolveEntry(destDir, e.name)
            when {
                e.isDirectory -> {
                    outFile.mkdirs()
                    done++
                }
                !overwrite && outFile.exists() -> done++
                !e.hasStream() -> {
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).close()
                    done++
                }
                else -> groups.getOrPut(folderIndex?.getOrNull(idx) ?: 0) { mutableListOf() }.add(idx)
            }
        }
        // Planned items are reported in one batched call, as in the ZIP path.
        if (done > 0) onProgress(ArchiveProgress(done, total, entries.lastOrNull()?.name.orEmpty()))

        // Groups are ordered by total uncompressed size, biggest first. The sort is stable, so
        // equal groups keep their first-seen order.
        val ordered = groups.values
            .sortedByDescending { group -> group.sumOf { entries[it].size } }
        val counter = ProgressCounter(done, total, onProgress)
        // Without the folder index every stream entry lands in one group, so a single worker runs.
        val parallelisable = folderIndex != null
        val workers = if (parallelisable) {
            val totalBytes = entries.sumOf { it.size }
            // Cap by available heap, budgeting about 96 MiB per worker.
            val heapMax = Runtime.getRuntime().maxMemory()
            // Half the maximum heap divided by 96 MiB. A 512 MiB heap allows 2 workers; a 128 MiB
            // heap gives 0, which is raised to 1 below.
            val memCap = ((heapMax / 2) / SEVENZ_WORKER_HEAP_BYTES).toInt()
            workerCount(ordered.size, totalBytes).coerceAtMost(memCap.coerceAtLeast(1))
        } else {
            1
        }
        runParallel(ordered.size, workers) { next ->
            // Each worker opens its own handle and decodes only the folders it takes
            openSevenZFile(password, archive).use { file ->
                val workerEntries = file.entries.toList()
                // 1 MiB copy buffer
                val buf = ByteArray(SEVENZ_STREAM_BUFFER_BYTES)
                while (true) {
                    // gi indexes ordered, and each group's indices are still in listing order.
                    val gi = next() ?: break
                    for (idx in ordered[gi]) {
                        coroutineContext.ensureActive()
                        val e = workerEntries[idx]
                        val outFile = resolveEntry(destDir, e.name)
                        outFile.parentFile?.mkdirs()
                        file.getInputStream(e).use { input ->
                            FileOutputStream(outFile).use { out ->
                                while (true) {
                                    val r = input.read(buf)
                                    if (r < 0) break
                                    out.write(buf, 0, r)
                                }
                            }
                        }
                        // Timestamp errors are ignored; the extracted content stays.
                        if (e.hasLastModifiedDate) {
                            @Suppress("UnusedExpression")
                            runCatching { outFile.setLastModified(e.lastModifiedDate.time) }
                        }
                        counter.advance(e.name)
                    }
                }
            }
        }
    }

    /**
     * Writes a single output named after the archive without ".gz". "notes.txt.gz" becomes
     * "notes.txt", and a name of just ".gz" becomes "extracted". Progress reports 1 of 1 even when
     * the existing file is kept.
     */
    private fun extractGzip(
        archive: File,
        destDir: File,
        overwrite: Boolean,
        onProgress: (ArchiveProgress) -> Unit
    ) {
        val outName = archive.name.removeSuffix(".gz").ifBlank { "extracted" }
        val outFile = File(destDir, outName)
        if (overwrite || !outFile.exists()) {
            gzipStream(
                BufferedInputStream(FileInputStream(archive), STREAM_BUFFER_SIZE)
            ).use { gin ->
                BufferedOutputStream(FileOutputStream(outFile), STREAM_BUFFER_SIZE).use { out ->
                    gin.copyTo(out, STREAM_BUFFER_SIZE)
                }
            }
        }
        onProgress(ArchiveProgress(1, 1, outName))
    }

    /**
     * The signature check comes first. The native decoder is used whenever it loaded; without it
     * RAR5 is refused and older archives go to the legacy reader.
     */
    private suspend fun extractRar(
        archive: File,
        destDir: File,
        password: String?,
        overwrite: Boolean,
        onProgress: (ArchiveProgress) -> Unit
    ) {
        val version = detectRarVersion(archive)
        when {
            version == RarVersion.NOT_RAR ->
                throw IllegalStateException(
                    "This file doesn't begin with a RAR signature, so it isn't a RAR archive " +
                        "despite its name. It may have been renamed, or the download may be incomplete."
                )
            UnrarNative.isAvailable -> extractRarNative(archive, destDir, password, overwrite, onProgress)
            version == RarVersion.RAR5 ->
                throw IllegalStateException(
                    "The RAR decoder failed to load on this device, so RAR5 archives can't be opened."
                )
            else -> extractRarLegacy(archive, destDir, password, overwrite, onProgress)
        }
    }

    @Suppress("CognitiveComplexMethod", "LongMethod")
    private suspend fun extractRarLegacy(
        archive: File,
        destDir: File,
        password: String?,
        overwrite: Boolean,
        onProgress: (ArchiveProgress) -> Unit
    ) {
        try {
            // An empty password is treated as no password.
            val rar = if (!password.isNullOrEmpty()) RarArchive(archive, password) else RarArchive(archive)
            rar.use { r ->
                val entries = r.entries
                // The "multi-volume" wording in this message makes rarErrorMessage map it to the
                // volume message.
                check(entries.isNotEmpty()) {
                    "This RAR archive has no readable entries. If it's a multi-volume set, open the first " +
                        "part instead — usually the one ending .part1.rar or .001."
                }
                val total = entries.size
                var done = 0
                for (entry in entries) {
                    coroutineContext.ensureActive()
                    // Checked only when no password was given; if reading isEncrypted fails, the
                    // entry is treated as not encrypted.
                    if (password.isNullOrEmpty() && runCatching { entry.isEncrypted }.getOrDefault(false)) {
                        throw IllegalStateException("This RAR archive is password protected.")
                    }
                    // Backslash separators are normalised before path resolution.
                    val entryName = entry.fileName.replace('\\', '/')
                    val outFile = resolveEntry(destDir, entryName)
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else if (overwrite || !outFile.exists()) {
                        outFile.parentFile?.mkdirs()
                        BufferedOutputStream(FileOutputStream(outFile), STREAM_BUFFER_SIZE).use { out ->
                            r.extractFile(entry, out)
                        }
                    }
                    // Written, skipped and directory entries all count toward done.
                    done++
                    onProgress(ArchiveProgress(done, total, entryName))
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (failure: Throwable) {
            // This also catches the checks thrown above. With no password, "password protected"
            // maps back to the same password text.
            throw IllegalStateException(rarErrorMessage(failure, password), failure)
        }
    }

    /**
     * The native extractor asks the callback for each entry's target path and reports progress
     * back through it.
     */
    private suspend fun extractRarNative(
        archive: File,
        destDir: File,
        password: String?,
        overwrite: Boolean,
        onProgress: (ArchiveProgress) -> Unit
    ) {
        // The context is captured because the callback methods are not suspending. ensureActive
        // there throws CancellationException from inside the native call's callbacks.
        val context = coroutineContext
        val callback = object : UnrarNative.Callback {
            // Returning null skips the entry, as for directories and for kept files when overwrite
            // is false.
            override fun resolve(name: String, isDirectory: Boolean, size: Long): String? {
                context.ensureActive()
                val entryName = name.replace('\\', '/')
                val outFile = resolveEntry(destDir, entryName)
                if (isDirectory) {
                    outFile.mkdirs()
                    return null
                }
                if (!overwrite && outFile.exists()) return null
                outFile.parentFile?.mkdirs()
                return outFile.absolutePath
            }

            override fun progress(index: Int, total: Int, name: String?) {
                context.ensureActive()
                onProgress(ArchiveProgress(index, total, name.orEmpty().replace('\\', '/')))
            }
        }
        // A nonzero return code is mapped to a message that depends on whether a password was
        // supplied.
        val rc = UnrarNative.nativeExtract(archive.absolutePath, password, callback)
        if (rc != 0) {
            throw IllegalStateException(RarErrorMessages.rarErrorMessage(rc, !password.isNullOrEmpty()))
        }
    }

    /**
     * The tar stream is read once, front to back, so the entry count is not known in advance and
     * progress reports a total of 0.
     */
    private suspend fun extractTar(
        rawStream: InputStream,
        destDir: File,
        overwrite: Boolean,
        onProgress: (ArchiveProgress) -> Unit
    ) {
        TarArchiveInputStream(rawStream).use { tar ->
            var e: TarArchiveEntry?
            var done = 0
            // Assigns and tests the next entry in one expression; the loop ends when the stream
            // has no more entries.
            while (tar.nextTarEntry.also { e = it } != null) {
                coroutineContext.ensureActive()
                val entry = e!!
                val outFile = resolveEntry(destDir, entry.name)
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else if (overwrite || !outFile.exists()) {
                    outFile.parentFile?.mkdirs()
                    BufferedOutputStream(FileOutputStream(outFile), STREAM_BUFFER_SIZE).use { out ->
                        tar.copyTo(out, STREAM_BUFFER_SIZE)
                    }
                }
                done++
                onProgress(ArchiveProgress(done, 0, entry.name))
            }
        }
    }

    // Pull a single entry out of a ZIP into a throwaway cache directory so it can be
    // previewed or shared. The file is scoped to that archive+path, so a stale copy from
    // an earlier archive can never be mistaken for the one being opened.
    suspend fun extractEntryToCache(
        archivePath: String,
        entryPath: String,
        cacheDir: File,
        password: String? = null,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val archive = File(archivePath)
            require(archive.exists()) { "This archive no longer exists." }
            require(isZipName(archive.name)) {
                "Single files can only be taken out of a ZIP. Extract the archive instead."
            }

            // Normalised like header names below, so "docs\\a.txt/" matches "docs/a.txt".
            val wanted = entryPath.replace('\\', '/').trim('/')

            ZipFile(archive).apply {
                if (!password.isNullOrEmpty()) setPassword(password.toCharArray())
            }.let { zip ->
                val header = zip.fileHeaders.firstOrNull {
                    // The first non-directory header with the same normalised name wins if names
                    // repeat.
                    !it.isDirectory && it.fileName.replace('\\', '/').trim('/') == wanted
                } ?: error("That file is no longer in this archive.")

                // fileName comes from inside the archive, which is attacker-controlled. Strip it
                // down to a bare name rather than letting a crafted entry path write elsewhere.
                val safeName = File(wanted).name
                    .filterNot { it == '/' || it == '\\' || it.isISOControl() }
                    .ifBlank { "file" }

                // Key the directory on both the archive path and the entry path, so two different
                // archives holding an identically-named file cannot collide or alias the same cache slot.
                val key = (archivePath + "\u0000" + wanted).hashCode().toUInt().toString(16)
                // Wiped and recreated on every call, so the slot holds only the newest copy.
                val dir = File(cacheDir, "archive-share/$key").apply {
                    deleteRecursively()
                    mkdirs()
                }
                val out = File(dir, safeName)
                // Canonical paths confirm the output sits directly in the slot directory.
                require(out.canonicalFile.parentFile == dir.canonicalFile) {
                    "That file's name isn't safe to write."
                }
                // A partly written file is deleted before the failure is rethrown.
                try {
                    zip.getInputStream(header).use { input ->
                        out.outputStream().use { sink -> input.copyTo(sink) }
                    }
                } catch (failure: Throwable) {
                    out.delete()
                    throw failure
                }
                out
            }
        }
    }

    /**
     * The suffix check ignores case, but dropLast keeps the original case: "Pics.TGZ" gives
     * "Pics", and "data.zip" gives "data".
     */
    private fun baseName(name: String): String = when {
        name.lowercase().endsWith(".tar.gz") -> name.dropLast(7)
        name.lowercase().endsWith(".tgz") -> name.dropLast(4)
        else -> File(name).nameWithoutExtension
    }

    // Maps an entry name to a file under outDir, rejecting names that would land outside it.
    private fun resolveEntry(outDir: File, entryName: String): File {
        // Rejects names that ArchivePreviewReader.isUnsafeEntryName flags before any path is
        // built.
        if (ArchivePreviewReader.isUnsafeEntryName(entryName)) {
            throw IllegalArgumentException("Unsafe archive entry: $entryName")
        }
        val outFile = File(outDir, entryName.replace('\\', '/'))
        val rootPath = outDir.canonicalPath
        val outPath = outFile.canonicalPath
        // The separator stops a sibling such as "/out/dest2" from passing as inside "/out/dest".
        if (outPath != rootPath && !outPath.startsWith(rootPath + File.separator)) {
            throw IllegalArgumentException("Unsafe archive entry: $entryName")
        }
        return outFile
    }

    private fun openZip(archive: File, password: String?): ZipFile =
        ZipFile(archive).apply {
            if (!password.isNullOrEmpty()) setPassword(password.toCharArray())
            // 1 MiB read buffer for each handle.
            bufferSize = 1024 * 1024
        }

    // Wraps raw in a gzip reader, closing raw if the gzip header can't be read.
    private fun gzipStream(raw: InputStream): GzipCompressorInputStream =
        try {
            GzipCompressorInputStream(raw)
        } catch (failure: Throwable) {
            raw.close()
            throw failure
        }

    /**
     * An empty password opens the archive without one.
     */
    private fun openSevenZFile(password: String?, archive: File): SevenZFile =
        if (!password.isNullOrEmpty()) SevenZFile(archive, password.toCharArray()) else SevenZFile(archive)

    // Reads SevenZFile's internal entry-to-folder index by reflection; null when unavailable
    // or when it doesn't cover every entry.
    private fun readFileFolderIndex(file: SevenZFile, entryCount: Int): IntArray? = runCatching {
        val archiveField = SevenZFile::class.java.getDeclaredField("archive")
        archiveField.isAccessible = true
        val archiveData = archiveField.get(file)
        val streamMapField = archiveData.javaClass.getDeclaredField("streamMap")
        streamMapField.isAccessible = true
        val streamMap = streamMapField.get(archiveData)
        val indexField = streamMap.javaClass.getDeclaredField("fileFolderIndex")
        indexField.isAccessible = true
        val index = indexField.get(streamMap) as IntArray
        // The length must equal the entry count because the array is indexed by entry position.
        if (index.size != entryCount) null else index
    }.getOrNull()

    // Several entries totalling 4 MiB or more get up to one worker per core, at most 8.
    private fun workerCount(items: Int, bytes: Long): Int =
        if (items > 1 && bytes >= 4L * 1024 * 1024) {
            // With 20 items on a 6-core device this gives 6; with 3 items on 8 cores it gives 3.
            minOf(Runtime.getRuntime().availableProcessors(), minOf(8, items)).coerceAtLeast(1)
        } else {
            1
        }

    // Workers pull slot indices from a shared cursor until all `count` slots are taken.
    private suspend fun runParallel(
        count: Int,
        workers: Int,
        worker: suspend (next: () -> Int?) -> Unit
    ) {
        // A zero count returns without launching any worker.
        if (count == 0) return
        val cursor = AtomicInteger(0)
        // getAndIncrement hands each slot to exactly one worker; once count is reached every
        // caller gets null.
        val next: () -> Int? = {
            val slot = cursor.getAndIncrement()
            if (slot < count) slot else null
        }
        // coroutineScope waits for all workers. A failure in one cancels the others and is
        // rethrown.
        coroutineScope {
            // The worker count is clamped to 1..count, so no worker starts with nothing to take.
            repeat(workers.coerceIn(1, count)) {
                launch(Dispatchers.IO) {
                    worker(next)
                }
            }
        }
    }

    /**
     * Shared by all workers. Synchronizing advance makes reported done values strictly increasing
     * and keeps onProgress calls from overlapping.
     */
    private class ProgressCounter(
        private var done: Int,
        private val total: Int,
        private val onProgress: (ArchiveProgress) -> Unit
    ) {
        @Synchronized
        fun advance(name: String) {
            done++
            onProgress(ArchiveProgress(done, total, name))
        }
    }

    companion object {
        /**
         * Buffer size for the TAR, GZIP and legacy RAR streams.
         */
        private const val STREAM_BUFFER_SIZE = 256 * 1024
        /**
         * Copy buffer for each 7z worker.
         */
        private const val SEVENZ_STREAM_BUFFER_BYTES = 1024 * 1024
        /**
         * Heap budget per 7z worker, used to cap the worker count.
         */
        private const val SEVENZ_WORKER_HEAP_BYTES = 96L * 1024 * 1024
    }
}
