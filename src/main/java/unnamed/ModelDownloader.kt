/*
 * Downloads a fixed set of size- and checksum-pinned files into one app-private directory per
 * plugin, resumes partial downloads, and publishes progress through a state flow. installOrResume
 * launches a single worker on an IO scope. The worker fetches each artifact into a ".part" file
 * using HTTP range requests, checks its size and checksum, moves it into place, rechecks every
 * final file, and writes the manifest last, so a matching manifest marks completion. Pause, cancel
 * and uninstall each cancel and join that worker before they change files or state. currentState
 * derives the status from the files on disk and from the gate's verdict on the bytes still needed.
 */
package unnamed

import android.content.Context
import android.os.Build
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Installer for multi-file plugin model packs pinned by size and checksum.
 * A pack counts as installed only when the manifest matches and every artifact
 * is present at its pinned size; every file is verified before the manifest is
 * written. Uninstall cancels the worker before deleting anything.
 */
class ModelDownloader(
    context: Context,
    val definition: PluginDefinition,
    private val gate: (Long) -> GateResult,
    private val parallelDownloadsEnabled: () -> Boolean,
) {
    private val artifacts: List<PluginArtifact> = definition.artifacts

    init {
        // Each file name maps to exactly one final file and one ".part" file in storageDir, so
        // duplicate names would make two downloads write to the same paths.
        if (artifacts.size < 2) throw IllegalArgumentException("${definition.id} is not a multi-file model pack.")
        if (artifacts.map { it.fileName }.distinct().size != artifacts.size) throw IllegalArgumentException("Duplicate model artifact names.")
    }

    /**
     * Every byte count that stateOf publishes is clamped to this sum of the pinned sizes.
     */
    private val totalBytes: Long = artifacts.sumOf { it.bytes }
    private val storageDir: File = File(context.applicationContext.noBackupFilesDir, "plugins/" + definition.id.value)
    private val manifestFile: File = File(storageDir, "installed.manifest")
    /**
     * Compared as exact text with the file on disk, so changing the id, the version, or any
     * artifact's name, size or checksum makes an existing install read as not installed.
     */
    private val expectedManifest: String = buildString {
        appendLine("FYLO_MULTI_MODEL_PACK_V1")
        appendLine(definition.id.value)
        appendLine(definition.version)
        artifacts.forEach { appendLine(it.fileName + '\t' + it.bytes + '\t' + it.describeChecksum()) }
    }
    /**
     * The SupervisorJob keeps a failed worker from cancelling the scope, so later install, pause
     * and cancel launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Computing the initial state reads the disk and calls gate during construction.
     */
    private val mutableState = MutableStateFlow(currentState())
    val state: StateFlow<DownloadState> = mutableState.asStateFlow()
    /**
     * Read from caller threads and written from IO coroutines, hence volatile; null or finished
     * means no worker is running.
     */
    @Volatile var installJob: Job? = null
        private set

    fun artifactFile(artifact: PluginArtifact) = File(storageDir, artifact.fileName)
    fun partFile(artifact: PluginArtifact) = File(storageDir, artifact.fileName + ".part")

    /**
     * Checks only the manifest and file sizes; verifyInstalledFiles does the full hashing.
     */
    fun isInstalled(): Boolean = isInstalledAndVerified()

    fun refresh() {
        mutableState.value = currentState()
    }

    /**
     * Throws IllegalArgumentException for a name outside the pack and IllegalStateException when
     * the pack is not currently installed.
     */
    fun installedFile(fileName: String): File {
        val artifact = artifacts.firstOrNull { it.fileName == fileName }
        if (artifact == null) throw IllegalArgumentException("Unknown file requested from ${definition.displayName}.")
        return File(storageDir, fileName).takeIf { isInstalledAndVerified() && it.isFile }
                ?: error("${definition.displayName} is not installed and verified.")
    }

    fun installOrResume() {
        if (isInstalledAndVerified()) return
        if (installJob?.isActive == true) return
        // With 3_000 pinned bytes and 1_200 already on disk, the gate is asked about 1_800.
        val requiredWork = (totalBytes - downloadedBytes()).coerceAtLeast(0)
        val preflight = gate(requiredWork)
        if (!preflight.allowed) {
            // A blocked preflight launches no worker.
            mutableState.value = stateOf(DownloadStatus.BLOCKED, downloadedBytes(), preflight.reason ?: "Device requirements are not met.")
            return
        }
        installJob = scope.launch {
            storageDir.mkdirs()
            // A stale manifest is removed before any file changes, so a half-updated directory
            // never reads as installed.
            if (readManifest(manifestFile) != expectedManifest) manifestFile.delete()
            try {
                if (parallelDownloadsEnabled()) {
                    // At most two artifacts transfer at once; coroutineScope makes one failed
                    // download cancel its siblings and rethrow.
                    val permits = Semaphore(MAX_CONCURRENT_DOWNLOADS)
                    coroutineScope {
                        artifacts.map { artifact -> async { permits.withPermit { downloadArtifact(artifact) } } }.awaitAll()
                    }
                } else {
                    artifacts.forEach { downloadArtifact(it) }
                }
                mutableState.value = stateOf(DownloadStatus.VERIFYING, totalBytes, "Verifying every pinned " + definition.displayName + " file…")
                // The manifest is written only after every final file passes its size and checksum
                // check.
                if (!allArtifactsVerified()) error("One or more installed files failed integrity verification.")
                writeManifest()
                mutableState.value = installedState()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                // Part files are left in place after a failure, so a later call can resume them.
                mutableState.value = stateOf(DownloadStatus.ERROR, downloadedBytes(), failure.message ?: "Model-pack download failed.")
            } finally {
                // The job is cleared only if it still refers to this coroutine, so a newer job is
                // never cleared by an older one.
                if (installJob === coroutineContext[Job]) installJob = null
            }
        }
    }

    fun cancelDownload() {
        // The worker is cancelled and joined before any deletion. Part files are always removed,
        // but completed files are removed only when the pack is not installed, so cancelling after
        // an install keeps it.
        scope.launch {
            val current = installJob
            current?.cancelAndJoin()
            installJob = null
            artifacts.forEach { partFile(it).delete() }
            if (!isInstalledAndVerified()) {
                manifestFile.delete()
                artifacts.forEach { artifactFile(it).delete() }
            }
            mutableState.value = currentState()
        }
    }

    fun pause() {
        // The part files stay on disk for resuming; the worker's finally block resets installJob.
        val current = installJob ?: return
        scope.launch {
            current.cancelAndJoin()
            mutableState.value = stateOf(DownloadStatus.PAUSED, downloadedBytes(), "Download paused. Private partial files are resumable.")
        }
    }

    suspend fun uninstall() {
        // The whole directory, part files included, is deleted after the worker stops; the final
        // state then comes from the gate and the now-empty disk.
        mutableState.value = stateOf(DownloadStatus.VERIFYING, totalBytes, "Deactivating and deleting " + definition.displayName + " data…")
        withContext(Dispatchers.IO) {
            installJob?.cancelAndJoin(); installJob = null; storageDir.deleteRecursively()
        }
        mutableState.value = currentState()
    }

    suspend fun verifyInstalledFiles(): Boolean {
        // Unlike isInstalled, this hashes every file. Any IO exception counts as a failure; on
        // failure the manifest and final files are deleted, but part files are kept.
        if (!isInstalledAndVerified()) { mutableState.value = currentState(); return false }
        mutableState.value = stateOf(DownloadStatus.VERIFYING, totalBytes, "Reverifying every installed file…")
        val ok = withContext(Dispatchers.IO) { runCatching { allArtifactsVerified() }.getOrDefault(false) }
        if (ok) mutableState.value = installedState() else {
            withContext(Dispatchers.IO) { manifestFile.delete(); artifacts.forEach { artifactFile(it).delete() } }
            mutableState.value = stateOf(DownloadStatus.ERROR, 0, "Installed bytes failed verification and were deactivated.")
        }
        return ok
    }

    private suspend fun downloadArtifact(artifact: PluginArtifact) {
        val destination = artifactFile(artifact)
        // An already-valid final file is kept and skipped; any other file at that path is deleted
        // first.
        if (destination.isFile && destination.length() == artifact.bytes && verifyChecksum(destination, artifact)) {
            notifyDownloading(); return
        } else destination.delete()
        val partial = partFile(artifact)
        var offset = partial.length()
        // A part file larger than its pinned size cannot be resumed, so it is discarded.
        if (offset > artifact.bytes) { partial.delete(); offset = 0L }
        // A part file that is already full skips the network and goes straight to verification.
        if (offset < artifact.bytes) {
            val connection = (URL(artifact.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000; readTimeout = 30_000; requestMethod = "GET"; instanceFollowRedirects = true
                // Identity encoding keeps the bytes received equal to the file bytes, so the Range
                // offset counts file bytes.
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "Fylo/" + Build.VERSION.SDK_INT + " verified-multi-model-pack")
                if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
            }
            try {
                val status = connection.responseCode
                val append = offset > 0 && status == HttpURLConnection.HTTP_PARTIAL
                // A server that ignores Range answers 200 with the full body, so the part file is
                // restarted from zero; any status other than 200 or 206 fails.
                if (offset > 0 && status == HttpURLConnection.HTTP_OK) { partial.delete(); offset = 0L } else if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) error("Download server returned HTTP " + status + ".")
                // For example, at offset 1_048_576 the header must begin with "bytes 1048576-".
                if (append && connection.getHeaderField("Content-Range").orEmpty().let { !it.startsWith("bytes ${offset}-") }) error("The server returned an invalid resume range.")
                RandomAccessFile(partial, "rw").use { file ->
                    if (append) file.seek(offset) else file.setLength(0L)
                    BufferedInputStream(connection.inputStream, 64 * 1024).use { input ->
                        val copyBuffer = ByteArray(64 * 1024); var sinceProgress = 0
                        while (true) {
                            // Checked once per chunk, so pause or cancel stops the copy within one
                            // read.
                            coroutineContext.ensureActive()
                            val read = input.read(copyBuffer); if (read < 0) break
                            file.write(copyBuffer, 0, read)
                            // Stops as soon as the write position passes the pinned size, without
                            // waiting for the stream to end.
                            if (file.filePointer > artifact.bytes) error(artifact.fileName + " exceeded its pinned size.")
                            sinceProgress += read
                            // Progress is published about every 512 KiB, not on every read.
                            if (sinceProgress >= 512 * 1024) { notifyDownloading(); sinceProgress = 0 }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
        // A short part file is kept so the next attempt can resume it.
        if (partial.length() != artifact.bytes) error(artifact.fileName + " stopped at ${partial.length()} of ${artifact.bytes} bytes. Resume to continue.")
        // A part file with a bad checksum is deleted, so the next attempt starts again from zero.
        if (verifyChecksum(partial, artifact)) { moveFile(partial, destination); notifyDownloading() } else { partial.delete(); error(artifact.fileName + " failed pinned integrity verification and was removed.") }
    }

    private fun allArtifactsVerified(): Boolean = artifacts.all {
        val file = artifactFile(it)
        file.isFile && file.length() == it.bytes && verifyChecksum(file, it)
    }
    /**
     * SHA-256 takes precedence; an artifact with neither checksum always fails and can never
     * install.
     */
    private fun verifyChecksum(file: File, artifact: PluginArtifact): Boolean = when {
        artifact.sha256 != null -> digestHex(file, "SHA-256") == artifact.sha256
        artifact.gitBlobSha1 != null -> gitBlobSha1Of(file) == artifact.gitBlobSha1
        else -> false
    }

    /** SHA-1 over the git blob header ("blob <size>\0") followed by the file contents. */
    private fun gitBlobSha1Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // The header carries the length in decimal, so a 5-byte file is hashed as "blob 5", a NUL,
        // then its contents.
        digest.update(("blob " + file.length() + "\u0000").toByteArray(Charsets.UTF_8))
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase two-digit hex per byte; the pinned values are compared as exact strings.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun digestHex(file: File, algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A missing or unreadable manifest yields null, which never equals the expected text.
     */
    private fun readManifest(file: File): String? = runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
    private fun writeManifest() {
        val temporary = File(storageDir, manifestFile.name + ".tmp")
        // The data is synced before the rename, so the visible manifest already has its contents
        // on disk.
        temporary.outputStream().use { it.write(expectedManifest.toByteArray(Charsets.UTF_8)); it.fd.sync() }
        moveFile(temporary, manifestFile)
    }
    @Throws(IOException::class)
    private fun moveFile(source: File, destination: File) { destination.parentFile?.mkdirs(); runCatching { Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }.getOrElse { if (it !is AtomicMoveNotSupportedException) throw it; Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING) } }
    private fun isInstalledAndVerified(): Boolean = readManifest(manifestFile) == expectedManifest && artifacts.all { artifactFile(it).isFile && artifactFile(it).length() == it.bytes }
    /**
     * Each artifact counts its final file if present, otherwise its part file, capped at its
     * pinned size: a 900-byte part for a 500-byte artifact counts as 500.
     */
    private fun downloadedBytes(): Long = artifacts.sumOf { if (artifactFile(it).isFile) minOf(artifactFile(it).length(), it.bytes) else minOf(partFile(it).length(), it.bytes) }.coerceAtMost(totalBytes)
    private fun notifyDownloading() { mutableState.value = stateOf(DownloadStatus.DOWNLOADING, downloadedBytes(), "Downloading verified " + definition.displayName + " data to private storage…") }
    private fun installedState() = stateOf(DownloadStatus.INSTALLED, totalBytes, "Verified and ready in app-private storage.")
    private fun notInstalledState() = stateOf(DownloadStatus.NOT_INSTALLED, 0L, "Model pack is not installed.")
    fun currentState(): DownloadState {
        // The order matters: installed wins, then a gate refusal, then PAUSED whenever bytes
        // exist, else not installed.
        if (isInstalledAndVerified()) return installedState()
        val existing = downloadedBytes()
        val requiredWork = (totalBytes - existing).coerceAtLeast(0)
        val result = gate(requiredWork)
        if (!result.allowed) return stateOf(DownloadStatus.BLOCKED, existing, result.reason ?: "Device requirements are not met.")
        return if (existing > 0) stateOf(DownloadStatus.PAUSED, existing, "A resumable private download is available.") else notInstalledState()
    }

    /**
     * Clamps the reported bytes to the range 0 through totalBytes.
     */
    private fun stateOf(status: DownloadStatus, bytes: Long, message: String) = DownloadState(status, bytes.coerceIn(0, totalBytes), totalBytes, message)


    companion object {
        // The number of semaphore permits used on the parallel path.
        private const val MAX_CONCURRENT_DOWNLOADS = 2
    }
}
