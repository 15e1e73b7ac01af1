/*
 * Downloads one pinned model file into no-backup app storage, resuming a `.part` file with HTTP
 * Range requests, then checks its exact size and SHA-256 before moving it into place and writing a
 * manifest. A file counts as installed only when the manifest text equals `expectedManifest` and
 * the file has the pinned length, so the manifest is written last and acts as the commit marker.
 * `installOrResume` runs one job on an IO scope, held in `activeJob`, which `pause`,
 * `cancelDownload` and `uninstall` cancel or wait on. Each step publishes a `DownloadState`
 * through `state`.
 */
package unnamed

import android.content.Context
import android.os.Build
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VerifiedModelPackManager(context: Context, private val definition: PluginDefinition, private val requirementsGate: (Long) -> GateResult) {
    private val appContext = context.applicationContext
    /**
     * Construction throws `IllegalStateException` when the definition lacks an artifact or a hash,
     * so every later method can rely on both.
     */
    private val artifact = definition.artifact ?: error("${definition.id} does not declare exactly one model artifact.")
    private val sha256 = artifact.sha256 ?: error("${definition.id} single-file installation requires SHA-256 integrity.")
    private val pluginDir = File(appContext.noBackupFilesDir, "plugins/${definition.id.value}")
    private val installedFile = File(pluginDir, artifact.fileName)
    private val partFile = File(pluginDir, "${artifact.fileName}.part")
    private val manifestFile = File(pluginDir, "installed.manifest")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the id, version, size and hash, so a change to any of them makes the stored manifest
     * differ: `checkInstalled` then returns false and `cleanStale` removes the old files.
     */
    private val expectedManifest = buildString {
        append("FYLO_MODEL_PACK_V1\n")
        append(definition.id.value).append('\n')
        append(definition.version).append('\n')
        append(artifact.bytes).append('\n')
        append(sha256).append('\n')
    }

    /**
     * Computed during construction, so file reads and the requirements gate run on the
     * constructing thread.
     */
    private val mutableState = MutableStateFlow(computeState())
    val state: StateFlow<DownloadState> = mutableState.asStateFlow()
    /**
     * Read on caller threads and cleared from inside the job, hence volatile.
     */
    @Volatile private var activeJob: Job? = null

    fun isInstalled(): Boolean = checkInstalled()

    fun notInstalledState(): DownloadState = createState(DownloadStatus.NOT_INSTALLED, 0L, "Model pack is not installed.")

    /**
     * The job rethrows cancellation, so the `.part` file survives. PAUSED is published only after
     * the job ends and only if it did not finish installing first, so a completed install keeps
     * its INSTALLED state.
     */
    fun pause() {
        val job = activeJob ?: return
        job.cancel()
        scope.launch {
            job.join()
            if (job.isCancelled && !checkInstalled()) {
                mutableState.value = createState(DownloadStatus.PAUSED, partFile.length(), "Download paused. The private .part file is resumable.")
            }
        }
    }

    fun refresh() {
        mutableState.value = if (checkInstalled()) installedState() else computeState()
    }

    fun installOrResume() {
        if (checkInstalled()) return
        if (activeJob?.isActive == true) return
        // Bytes still to fetch, clamped at both ends: with a 1000-byte artifact, a 300-byte
        // `.part` gives 700, and a 1200-byte `.part` is clamped to 1000 and gives 0.
        val remainingBytes = (artifact.bytes - partFile.length().coerceAtMost(artifact.bytes)).coerceAtLeast(0L)
        val admission = requirementsGate(remainingBytes)
        if (!admission.allowed) {
            mutableState.value = createState(DownloadStatus.BLOCKED, partFile.length(), admission.reason ?: "Device requirements are not met.")
            return
        }

        activeJob = scope.launch {
            pluginDir.mkdirs()
            // Runs before the download so files left by a different version or hash are removed
            // first.
            cleanStale()
            try {
                try {
                    downloadModel()
                    mutableState.value = createState(DownloadStatus.VERIFYING, artifact.bytes, "Verifying exact size and SHA-256…")
                    // Checks the size and then the hash of the `.part` file. It is promoted to
                    // `installedFile` only if both pass, and the manifest is written after the
                    // move.
                    check(partFile.length() == artifact.bytes) { "Downloaded size does not match the pinned artifact." }
                    check(computeSha256(partFile) == sha256) { "SHA-256 verification failed; the incomplete artifact was removed." }
                    moveFile(partFile, installedFile)
                    writeManifest()
                    mutableState.value = installedState()
                } catch (cancelled: CancellationException) {
                    // Cancellation skips the error path below, so no ERROR state is published and
                    // the partial file is kept for a later resume.
                    throw cancelled
                } catch (error: Throwable) {
                    // A full-size .part file that failed verification cannot be resumed.
                    if (partFile.length() >= artifact.bytes) partFile.delete()
                    // A short `.part` is kept, so the reported bytes show where a resume would
                    // start.
                    mutableState.value = createState(
                        DownloadStatus.ERROR,
                        partFile.length().coerceAtMost(artifact.bytes),
                        error.message ?: "Model download failed."
                    )
                }
            } finally {
                // Runs on success, error and cancellation alike, so `installOrResume` can start a
                // new job afterwards.
                activeJob = null
            }
        }
    }

    /**
     * Deletes `.part` only after the job has stopped, when no writer still holds it open.
     */
    fun cancelDownload() {
        scope.launch {
            activeJob?.cancelAndJoin()
            activeJob = null
            partFile.delete()
            mutableState.value = if (checkInstalled()) installedState() else notInstalledState()
        }
    }

    /**
     * Throws rather than returning a file that lacks a matching manifest and size.
     */
    fun getInstalledFile(): File = installedFile.takeIf { checkInstalled() } ?: error("${definition.displayName} is not installed and verified.")

    /**
     * Waits for a running job to finish instead of cancelling it, then deletes the whole plugin
     * directory. The final state then comes from the gate, giving BLOCKED or NOT_INSTALLED.
     */
    suspend fun uninstall() {
        mutableState.value = createState(DownloadStatus.VERIFYING, artifact.bytes, "Deactivating and deleting ${definition.displayName} data…")
        withContext(Dispatchers.IO) {
            activeJob?.join()
            activeJob = null
            pluginDir.deleteRecursively()
        }
        mutableState.value = computeState()
    }

    suspend fun verifyInstalledFiles(): Boolean {
        if (!checkInstalled()) {
            mutableState.value = computeState()
            return false
        }
        mutableState.value = createState(DownloadStatus.VERIFYING, artifact.bytes, "Reverifying installed bytes…")
        val ok = withContext(Dispatchers.IO) {
            // Any I/O exception while hashing counts as a failed check.
            runCatching { installedFile.length() == artifact.bytes && computeSha256(installedFile) == sha256 }.getOrDefault(false)
        }
        if (ok) mutableState.value = installedState()
        else {
            withContext(Dispatchers.IO) {
                // The manifest is deleted first, so even if the next delete fails,
                // `checkInstalled` already returns false.
                manifestFile.delete()
                installedFile.delete()
            }
            mutableState.value = createState(DownloadStatus.ERROR, 0L, "Installed bytes failed verification and were deactivated.")
        }
        return ok
    }

    private suspend fun downloadModel() {
        var downloadedBytes = partFile.length()
        // A `.part` larger than the pinned size cannot be valid, so it is discarded. One of
        // exactly the pinned size skips the network, and the caller verifies it.
        if (downloadedBytes > artifact.bytes) {
            partFile.delete()
            downloadedBytes = 0L
        }
        if (downloadedBytes == artifact.bytes) return
        setDownloading(downloadedBytes)

        val connection = URL(artifact.url).openConnection() as HttpURLConnection
        connection.connectTimeout = 20_000
        connection.readTimeout = 30_000
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = true
        // Asks for raw bytes, so byte counts and Range offsets match the bytes on disk.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("User-Agent", "Fylo/${Build.VERSION.SDK_INT} verified-model-pack")
        // Open-ended range: with 300 bytes on disk this requests `bytes=300-`.
        if (downloadedBytes > 0L) connection.setRequestProperty("Range", "bytes=$downloadedBytes-")

        try {
            val statusCode = connection.responseCode
            // Resumes only on 206 with bytes on disk. A 200 with bytes on disk means the full body
            // is coming, so the file restarts from zero. Any other status aborts.
            val resuming = downloadedBytes > 0L && statusCode == HttpURLConnection.HTTP_PARTIAL
            if (downloadedBytes > 0L && statusCode == HttpURLConnection.HTTP_OK) {
                // The server ignored the range request, so start over from the beginning.
                partFile.delete()
                downloadedBytes = 0L
            } else if (statusCode !in setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL)) {
                error("Download server returned HTTP $statusCode.")
            }
            if (resuming) {
                val contentRange = connection.getHeaderField("Content-Range").orEmpty()
                // With 300 bytes on disk, the header must begin `bytes 300-`, or appended data
                // could land at the wrong offset.
                check(contentRange.startsWith("bytes $downloadedBytes-")) { "The server returned an invalid resume range." }
            }

            RandomAccessFile(partFile, "rw").use { output ->
                if (resuming) output.seek(downloadedBytes) else output.setLength(0L)
                connection.inputStream.buffered(DOWNLOAD_BUFFER_BYTES).use { input ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                    var sinceLastPublish = 0
                    while (true) {
                        // Cancellation point for each chunk. Bytes already written stay on disk
                        // for a resume.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        // Stops as soon as the file pointer passes the pinned size, before more
                        // data arrives.
                        check(output.filePointer <= artifact.bytes) { "Downloaded artifact exceeded its pinned size." }
                        sinceLastPublish += read
                        // With 64 KiB reads, progress is published about every 8 reads, not after
                        // every chunk.
                        if (sinceLastPublish >= DOWNLOAD_PUBLISH_BYTES) {
                            setDownloading(output.filePointer)
                            sinceLastPublish = 0
                        }
                    }
                    setDownloading(output.filePointer)
                }
            }

            // A stream that ends early leaves a short `.part`. The error path keeps files below
            // the pinned size, so this message can invite a resume.
            check(partFile.length() == artifact.bytes) {
                "Download stopped at ${partFile.length()} of ${artifact.bytes} bytes. Resume to continue."
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun setDownloading(downloadedBytes: Long) {
        mutableState.value = createState(
            DownloadStatus.DOWNLOADING,
            downloadedBytes,
            "Downloading ${artifact.fileName} to private storage…"
        )
    }

    /**
     * Writes to a temp file and fsyncs before moving it, so `manifestFile` is either missing or
     * has the full text.
     */
    private fun writeManifest() {
        val temporary = File(pluginDir, "installed.manifest.tmp")
        temporary.outputStream().use { output ->
            output.write(expectedManifest.toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        moveFile(temporary, manifestFile)
    }

    /**
     * Tries an atomic replace and falls back to a plain replacing move where the filesystem does
     * not support atomic moves.
     */
    private fun moveFile(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        try {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (ignored: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Does nothing when the manifest already matches. For one model id, it clears every entry but
     * `.part`. For the others, it deletes only the manifest and the installed file.
     */
    private fun cleanStale() {
        if (readManifest(manifestFile) != expectedManifest) {
            if (definition.id == ModelId.QWEN_LOCAL_CHAT) {
                // Clear everything except the resumable .part file.
                pluginDir.listFiles()?.forEach { file ->
                    if (file.name != partFile.name) file.deleteRecursively()
                }
            } else {
                manifestFile.delete()
                installedFile.delete()
            }
        }
    }

    /**
     * Does not hash the file. It relies on the manifest and the length, and `verifyInstalledFiles`
     * does the full hash check.
     */
    private fun checkInstalled(): Boolean =
        readManifest(manifestFile) == expectedManifest && installedFile.isFile && installedFile.length() == artifact.bytes

    /**
     * A missing or unreadable file yields null, which never equals `expectedManifest`.
     */
    private fun readManifest(file: File): String? = runCatching {
        file.readText(Charsets.UTF_8)
    }.getOrNull()

    /**
     * Admits two model ids through device checks with their own byte thresholds. Any other id is
     * allowed with no reason.
     */
    fun checkRequirements(): GateResult = when (definition.id) {
        ModelId.QWEN_LOCAL_CHAT -> DeviceRequirements.admitLocalChat(appContext, "Qwen local chat", 1_610_612_736L)
        ModelId.QWEN_SMALL_CHAT -> DeviceRequirements.admitFastChat(appContext, "Qwen fast chat", 805_306_368L)
        else -> GateResult(true, null)
    }

    private fun installedState(): DownloadState =
        createState(DownloadStatus.INSTALLED, artifact.bytes, "Verified and active in app-private storage.")

    /**
     * Clamps reported bytes to the range 0 to the artifact size, so an oversized `.part` never
     * shows more than 100%.
     */
    private fun createState(status: DownloadStatus, bytes: Long, message: String): DownloadState =
        DownloadState(status, bytesDownloaded = bytes.coerceIn(0L, artifact.bytes), totalBytes = artifact.bytes, message = message)

    /**
     * Checked in order: installed, then blocked by the gate (asked about the remaining bytes),
     * then paused if a `.part` exists, else not installed.
     */
    private fun computeState(): DownloadState =
        when {
            checkInstalled() -> installedState()
            else -> {
                val partBytes = partFile.length().coerceAtMost(artifact.bytes)
                val requirements = requirementsGate((artifact.bytes - partBytes).coerceAtLeast(0L))
                when {
                    !requirements.allowed -> createState(
                        DownloadStatus.BLOCKED,
                        partBytes,
                        requirements.reason ?: "Device requirements are not met."
                    )
                    partBytes > 0L -> createState(DownloadStatus.PAUSED, partBytes, "A resumable private download is available.")
                    else -> notInstalledState()
                }
            }
        }

    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex with two digits per byte. Callers compare it to `sha256` by exact string
        // equality, so the pinned value must use the same form.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private companion object {
        /**
         * Read buffer size, and how often progress is published during the download.
         */
        const val DOWNLOAD_BUFFER_BYTES = 64 * 1024
        const val DOWNLOAD_PUBLISH_BYTES = 512 * 1024
    }
}
