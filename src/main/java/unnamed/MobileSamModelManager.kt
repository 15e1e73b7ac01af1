/*
 * Installs a pinned model archive into no-backup app storage and reports every step through one
 * StateFlow. installOrResume starts a single IO coroutine that resumes an HTTP download into a
 * .part file and renames it once its length matches. It then hashes the archive, unpacks the four
 * expected members into a staging directory, hashes them again and moves them into the install
 * directory, writing the manifest last. A member set counts as installed only when the manifest
 * text matches exactly and every size matches, so an install interrupted before the manifest write
 * is never reported as ready. The downloadJob handle is shared: pause, cancelDownload and
 * uninstall cancel and join it before changing files.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Downloads, verifies and unpacks the pinned MobileSAM ONNX bundle into
 * app-private storage.
 *
 * Each graph and weight file has its own pinned size and SHA-256 digest;
 * the installed manifest is written only after all files are in place.
 */
class MobileSamModelManager(context: Context) {
    /**
     * Expected name, exact unpacked byte length and lowercase hex SHA-256 of one archive member;
     * the digest is compared by string equality with sha256Hex output, so it must stay lowercase.
     */
    data class Member(val name: String, val bytes: Long, val sha256: String)

    private companion object {
        /**
         * isInstalled and clearStaleFiles compare the manifest file with this text exactly, so any
         * difference, even a missing trailing newline, makes the install count as absent.
         */
        const val MANIFEST_TEXT =
            "FYLO_MOBILE_SAM_ONNX_V1\nb392aafec12010e4b23fd4c3339725141da09d58\n925e1578ceb72de7ed9c696ffdc6d7d4bbbee56458cb9083d56510612d24c6d8\nc3b20150d941d38e5b006b572a49c528eb783404e9694d009f9714d6751bb679\ne925e0ad523bb091ea51e4b1a8e56ef1c94ba0a6a12fc325a6364e24549f7d82\nc6b56edcad51edba3e0b58a7fdad1f0900fae287e89b315409d178cf2a6fd946\n"
        /**
         * Matches entry paths that begin with a drive letter and colon, such as C:foo, which
         * unpackArchive rejects along with absolute and .. paths.
         */
        val WINDOWS_DRIVE_PATTERN = Regex("^[A-Za-z]:.*")
    }

    private val appContext = context.applicationContext
    private val environment = FeatureCatalog.mobileSamCutout
    /**
     * Throws at construction if the catalog entry has no artifact, so every later use of archive
     * is non-null.
     */
    private val archive = checkNotNull(environment.artifact)
    private val installDir = File(appContext.noBackupFilesDir, "plugins/${environment.id.value}")
    /**
     * Bytes received so far; its length is the offset for the next Range request.
     */
    private val partialFile = File(installDir, "${archive.fileName}.part")
    private val archiveFile = File(installDir, archive.fileName)
    /**
     * Members are written here first and are moved into installDir only after every size and
     * digest passes; unpackArchive deletes it on every exit.
     */
    private val stagingDir = File(installDir, ".extracting")
    private val manifestFile = File(installDir, "installed.manifest")
    /**
     * The same digest strings also appear in MANIFEST_TEXT, so changing a member means changing
     * both places.
     */
    private val modelFiles = listOf(
        Member("encoder.onnx", 186_810, "925e1578ceb72de7ed9c696ffdc6d7d4bbbee56458cb9083d56510612d24c6d8"),
        Member("encoder.data", 27_768_304, "c3b20150d941d38e5b006b572a49c528eb783404e9694d009f9714d6751bb679"),
        Member("decoder.onnx", 410_430, "e925e0ad523bb091ea51e4b1a8e56ef1c94ba0a6a12fc325a6364e24549f7d82"),
        Member("decoder.data", 24_612_864, "c6b56edcad51edba3e0b58a7fdad1f0900fae287e89b315409d178cf2a6fd946"),
    )

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later launches still run,
     * and Dispatchers.IO carries the blocking file and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read from caller threads and written from IO coroutines, hence volatile.
     */
    @Volatile private var downloadJob: Job? = null
    /**
     * computeState reads files and StatFs on the constructing thread, and it relies on the fields
     * above; Kotlin initializes properties in declaration order, so this line must stay below
     * them.
     */
    private val stateFlow = MutableStateFlow(computeState())
    val state: StateFlow<DownloadState> = stateFlow.asStateFlow()

    fun checkRequirements(): GateResult {
        return DeviceRequirements.checkDeviceWithBudget(appContext, "MobileSAM", 768L * 1024L * 1024L)
    }

    /**
     * Derives a conservative decoded-bitmap working set from currently
     * available heap rather than treating total device RAM as free.
     */
    fun memoryBudget(): Long {
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runtime = Runtime.getRuntime()
        val heapCeiling = minOf(activityManager.memoryClass * 1024L * 1024L, runtime.maxMemory())
        val used = (runtime.totalMemory() - runtime.freeMemory()).coerceAtLeast(0)
        val available = (heapCeiling - used).coerceAtLeast(0)
        // The reserve is a quarter of the heap ceiling, at least 32 MiB, but never more than half
        // of what is available, so usable stays at or above zero. Example: a 256 MiB ceiling with
        // 56 MiB used leaves 200 MiB available, and the reserve is min(max(32, 64), 100) = 64 MiB,
        // leaving 136 MiB usable.
        val reserve = minOf(maxOf(32L * 1024L * 1024L, heapCeiling / 4), available / 2)
        val usable = available - reserve
        // Continuing the example, 142,606,336 / 36 = 3,961,287; results below 512,000 are raised
        // to 512,000.
        return (usable / 36).coerceAtLeast(512_000)
    }

    fun checkStorage(remainingBytes: Long): GateResult {
        val device = DeviceRequirements.checkDevice(appContext, "MobileSAM")
        if (!device.allowed) return device
        // The required space is the remaining download plus 512 MiB of headroom; 20 MiB still to
        // fetch means 532 MiB must be free.
        val required = remainingBytes + 512L * 1024L * 1024L
        return if (StatFs(appContext.noBackupFilesDir.absolutePath).availableBytes < required) {
            GateResult(false, "Free at least ${formatGigabytes(required)} in app storage before downloading MobileSAM.")
        } else GateResult(true)
    }

    fun installOrResume() {
        // A second call while a job is active, or after installation, does nothing.
        if (isVerified() || downloadJob?.isActive == true) return
        val needed = (archive.bytes - getResumableBytes()).coerceAtLeast(0)
        val gate = checkStorage(needed)
        if (!gate.allowed) {
            stateFlow.value = newState(DownloadStatus.BLOCKED, getResumableBytes(), gate.reason ?: "Device requirements are not met.")
            return
        }
        downloadJob = scope.launch {
            installDir.mkdirs()
            // Removes member files left without a matching manifest by an interrupted earlier
            // install, while keeping the .part and archive for resuming.
            clearStaleFiles()
            try {
                downloadArchive()
                stateFlow.value = newState(DownloadStatus.VERIFYING, archive.bytes, "Verifying and securely unpacking MobileSAM…")
                // The length test short-circuits, so an archive of the wrong size is never hashed.
                val archiveValid = archiveFile.length() == archive.bytes && sha256Hex(archiveFile) == archive.sha256
                // A mismatched archive is removed so the next attempt downloads it again.
                if (!archiveValid) archiveFile.delete()
                // The failed check throws IllegalStateException, which the generic catch below
                // turns into the ERROR state.
                check(archiveValid) {
                    "MobileSAM archive failed pinned SHA-256 verification."
                }
                // Order matters: the members are moved in before the manifest is written, and the
                // archive is deleted only after the manifest exists.
                unpackArchive()
                writeManifestFile()
                archiveFile.delete()
                stateFlow.value = getInstalledState()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // On failure the manifest and members are removed, but the .part file is kept, so
                // getResumableBytes reports what a retry can reuse.
                manifestFile.delete()
                stagingDir.deleteRecursively()
                modelFiles.forEach { File(installDir, it.name).delete() }
                stateFlow.value = newState(
                    DownloadStatus.ERROR,
                    getResumableBytes(),
                    error.message ?: "MobileSAM installation failed.",
                )
            } finally {
                // Clears the handle only if it still points at this coroutine, so a job started
                // later is not forgotten.
                if (downloadJob === coroutineContext[Job]) downloadJob = null
            }
        }
    }

    fun pause() {
        val job = downloadJob ?: return
        scope.launch {
            // Joining first means the job has stopped writing before PAUSED is published, and the
            // job's own cancellation path publishes nothing that could overwrite it.
            job.cancelAndJoin()
            stateFlow.value = newState(
                DownloadStatus.PAUSED,
                getResumableBytes(),
                "Download paused. The private archive is resumable.",
            )
        }
    }

    fun cancelDownload() {
        scope.launch {
            // Joining before deleting keeps a still-running job from writing to partialFile after
            // it is removed; the installed members and manifest are not touched.
            downloadJob?.cancelAndJoin()
            downloadJob = null
            partialFile.delete()
            archiveFile.delete()
            stagingDir.deleteRecursively()
            stateFlow.value = computeState()
        }
    }

    suspend fun uninstall() {
        // VERIFYING is used here as a busy state while the whole install directory, including any
        // partial download, is deleted.
        stateFlow.value = newState(DownloadStatus.VERIFYING, archive.bytes, "Deactivating and deleting MobileSAM data…")
        withContext(Dispatchers.IO) {
            downloadJob?.cancelAndJoin()
            downloadJob = null
            installDir.deleteRecursively()
        }
        stateFlow.value = computeState()
    }

    fun getInstalledState(): DownloadState =
        newState(DownloadStatus.INSTALLED, archive.bytes, "Verified MobileSAM encoder and decoder are ready.")

    /**
     * Checks only existence and size without hashing, so it is cheap enough for computeState and
     * every getVerifiedFile call.
     */
    fun isInstalled(): Boolean =
        readManifest(manifestFile) == MANIFEST_TEXT &&
            modelFiles.all { File(installDir, it.name).isFile && File(installDir, it.name).length() == it.bytes }

    /** Fast check of the manifest and file sizes; `verifyInstalledFiles()` re-hashes the files. */
    fun isVerified(): Boolean =
        isInstalled()

    /** Re-hashes installed graph/data files and deactivates them on mismatch. */
    suspend fun verifyInstalledFiles(): Boolean {
        if (!isVerified()) {
            stateFlow.value = computeState()
            return false
        }
        stateFlow.value = newState(DownloadStatus.VERIFYING, archive.bytes, "Reverifying MobileSAM graph and external weights…")
        // runCatching turns an I/O error during hashing into false, and all stops at the first
        // mismatch; either outcome deactivates the files below.
        val valid = withContext(Dispatchers.IO) { runCatching { modelFiles.all(::verifyMember) }.getOrDefault(false) }
        if (valid) stateFlow.value = getInstalledState()
        else {
            withContext(Dispatchers.IO) { manifestFile.delete(); modelFiles.forEach { File(installDir, it.name).delete() } }
            stateFlow.value = newState(DownloadStatus.ERROR, 0, "Installed MobileSAM files failed verification and were deactivated.")
        }
        return valid
    }

    fun getEncoderFile(): File = getVerifiedFile("encoder.onnx")

    fun getDecoderFile(): File = getVerifiedFile("decoder.onnx")

    /**
     * A missing file has length 0, so a 10 MiB .part with no archive yields 10 MiB; the result is
     * clamped to the archive size.
     */
    fun getResumableBytes(): Long = maxOf(partialFile.length(), archiveFile.length()).coerceAtMost(archive.bytes)

    fun refreshState() {
        stateFlow.value = computeState()
    }

    private fun getVerifiedFile(name: String): File {
        val file = File(installDir, name)
        // Relies on the size-only check, not hashes; it throws IllegalStateException when the
        // install is absent.
        if (!isVerified() || !file.isFile) error("Install and verify MobileSAM first.")
        return file
    }

    private fun computeState(): DownloadState {
        // An installed bundle wins over any leftover download files; otherwise the storage gate is
        // checked before the resumable and empty cases.
        if (isInstalled()) return getInstalledState()
        val resumable = getResumableBytes()
        val needed = (archive.bytes - resumable).coerceAtLeast(0)
        val gate = checkStorage(needed)
        if (!gate.allowed) {
            return newState(DownloadStatus.BLOCKED, resumable, gate.reason ?: "Device requirements are not met.")
        }
        return if (resumable > 0) newState(DownloadStatus.PAUSED, resumable, "A resumable private MobileSAM download is available.")
        else newState(DownloadStatus.NOT_INSTALLED, 0, "MobileSAM is not installed.")
    }

    private fun newState(status: DownloadStatus, downloaded: Long, message: String): DownloadState =
        DownloadState(status, downloaded.coerceIn(0L, archive.bytes), archive.bytes, message)

    private fun clearStaleFiles() {
        // Runs only when the manifest is missing, unreadable or different, so a valid install is
        // left untouched.
        if (readManifest(manifestFile) != MANIFEST_TEXT) {
            manifestFile.delete()
            stagingDir.deleteRecursively()
            modelFiles.forEach { File(installDir, it.name).delete() }
        }
    }

    private fun readManifest(file: File): String? =
        runCatching { file.readText(Charsets.UTF_8) }.getOrNull()

    private suspend fun downloadArchive() {
        // A complete archive skips the network entirely; its hash is checked by the caller.
        if (archiveFile.isFile && archiveFile.length() == archive.bytes) return
        archiveFile.delete()
        var offset = partialFile.length()
        // A .part longer than the pinned size cannot be valid, so the download restarts from zero.
        if (offset > archive.bytes) {
            partialFile.delete()
            offset = 0
        }
        // When the .part is exactly full, no request is made and the code goes straight to the
        // rename.
        if (offset < archive.bytes) {
            val connection = (URL(archive.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 30_000
                requestMethod = "GET"
                instanceFollowRedirects = true
                // Identity encoding keeps the transferred bytes equal to the file bytes, so Range
                // offsets and the size bound refer to the same data.
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "Fylo/${Build.VERSION.SDK_INT} mobilesam-installer")
                if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
            }
            try {
                val code = connection.responseCode
                val resuming = offset > 0 && code == 206
                // A server that ignores Range answers 200 with the full body, so the download
                // restarts at zero; any code other than 200 or 206 fails.
                if (offset > 0 && code == 200) {
                    partialFile.delete()
                    offset = 0
                } else check(code == 200 || code == 206) { "Download server returned HTTP $code." }
                if (resuming) {
                    val contentRange = connection.getHeaderField("Content-Range").orEmpty()
                    // The returned range must begin at the requested offset; asking from 1048576
                    // requires a header starting with "bytes 1048576-".
                    check(contentRange.startsWith("bytes $offset-")) { "The server returned an invalid resume range." }
                }
                RandomAccessFile(partialFile, "rw").use { output ->
                    if (resuming) output.seek(offset) else output.setLength(0)
                    connection.inputStream.buffered(64 * 1024).use { input ->
                        val buffer = ByteArray(64 * 1024)
                        var sinceProgress = 0
                        while (true) {
                            // Cancellation is checked once per chunk and throws
                            // CancellationException, leaving the bytes written so far in the .part
                            // file.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            // Fails as soon as the write position passes the pinned size, before
                            // more data arrives.
                            check(output.filePointer <= archive.bytes) { "MobileSAM download exceeded its pinned size." }
                            sinceProgress += read
                            // Progress is published after at least 512 KiB has arrived since the
                            // last update, which is every eight full 64 KiB reads.
                            if (sinceProgress >= 512 * 1024) {
                                stateFlow.value = newState(DownloadStatus.DOWNLOADING, output.filePointer, "Downloading verified MobileSAM data…")
                                sinceProgress = 0
                            }
                        }
                    }
                }
            } finally { connection.disconnect() }
        }
        // Only an exact-length .part is renamed; a short one raises an error, and the .part is
        // kept for resuming.
        if (partialFile.length() == archive.bytes) moveFile(partialFile, archiveFile)
        else error("MobileSAM download stopped early. Resume to continue.")
    }

    private suspend fun unpackArchive() {
        stagingDir.deleteRecursively()
        if (!stagingDir.mkdirs()) error("Could not create private MobileSAM staging storage.")
        val expected = modelFiles.associateBy { it.name }
        val found = mutableSetOf<String>()
        try {
            ZipInputStream(archiveFile.inputStream().buffered()).use { zip ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val entry = zip.nextEntry ?: break
                    // Backslashes are normalized so that Windows-style separators go through the
                    // same path checks.
                    val path = entry.name.replace('\\', '/')
                    // Every entry is checked, including ones that would be skipped, so one bad
                    // path aborts the whole unpack.
                    require(!path.startsWith('/') && path.split('/').none { it == ".." } && !WINDOWS_DRIVE_PATTERN.matches(path)) {
                        "Unsafe path in pinned MobileSAM archive."
                    }
                    if (entry.isDirectory) continue
                    // Folders are flattened: model/encoder.onnx is stored as encoder.onnx, and
                    // names that are not expected are skipped without being read.
                    val name = path.substringAfterLast('/')
                    val metadata = expected[name] ?: continue
                    // Two entries with the same base name in different folders also fail here.
                    check(found.add(name)) { "Duplicate $name in MobileSAM archive." }
                    // ZipInputStream reports -1 when an entry declares no size, so only a declared
                    // size is compared.
                    check(entry.size < 0 || entry.size == metadata.bytes) { "Unexpected declared size for $name." }
                    var bytes = 0L
                    FileOutputStream(File(stagingDir, name)).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = zip.read(buffer)
                            if (read < 0) break
                            bytes += read
                            // The bound is checked before writing, so an oversized member never
                            // exceeds its pinned length on disk.
                            check(bytes <= metadata.bytes) { "$name exceeded its pinned unpacked size." }
                            output.write(buffer, 0, read)
                        }
                        // Syncing flushes the data to storage before the file is moved into place.
                        output.fd.sync()
                    }
                    check(bytes == metadata.bytes) {
                        "$name unpacked to $bytes bytes; expected ${metadata.bytes}."
                    }
                }
            }
            // Every expected member must have appeared exactly once.
            check(found == expected.keys) { "MobileSAM archive is missing one or more required graph/weight members." }
            // Hashing happens only after extraction is complete, and any mismatch throws before a
            // single member is moved.
            modelFiles.forEach { check(File(stagingDir, it.name).let { file -> file.length() == it.bytes && sha256Hex(file) == it.sha256 }) { "${it.name} failed pinned SHA-256 verification." } }
            modelFiles.forEach { moveFile(File(stagingDir, it.name), File(installDir, it.name)) }
        } finally { stagingDir.deleteRecursively() }
    }

    private fun verifyMember(member: Member): Boolean {
        val file = File(installDir, member.name)
        return file.isFile && file.length() == member.bytes && sha256Hex(file) == member.sha256
    }

    private fun writeManifestFile() {
        // Writing to a temporary file, syncing it and then moving it keeps a partly written
        // manifest from ever appearing under the real name.
        val temp = File(installDir, "${manifestFile.name}.tmp")
        FileOutputStream(temp).use { output ->
            output.write(MANIFEST_TEXT.toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        moveFile(temp, manifestFile)
    }

    private fun moveFile(source: File, target: File) {
        target.parentFile?.mkdirs()
        try {
            // Replaces the target atomically where the file system allows it, and otherwise falls
            // back to a plain replacing move.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is formatted as two lowercase hex digits, giving a 64-character string for
        // SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun formatGigabytes(bytes: Long): String =
        String.format(Locale.US, "%.1f GB", bytes / 1_073_741_824.0)
}
