/*
 * Downloads three fixed model artifacts into an app directory, resumes interrupted downloads with
 * HTTP Range requests, and checks each file against a pinned SHA-256 or Git blob hash before it
 * counts. Each artifact streams into a ".part" file, which is renamed to its final name only after
 * its length and hash match. Once every file is in place and re-verified, writeManifest commits
 * the install. installed() treats the set as active only when the manifest text matches exactly
 * and every final file has its expected length. All progress and outcomes go out through one
 * StateFlow, and pendingJob tracks the install coroutine so that pause, cancelDownload and
 * uninstall can cancel it.
 */
package unnamed

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Installs and verifies the INT8 TinyCLIP image model files. */
class TinyClipModelManager(context: Context) {
    /**
     * Describes one file to fetch. bytes is the exact expected length, used both to cap writes and
     * to decide completeness. Verification prefers sha256 and falls back to gitBlob; an artifact
     * with neither never verifies.
     */
    data class Artifact(
        val fileName: String,
        val bytes: Long,
        val url: String,
        val sha256: String? = null,
        val gitBlob: String? = null,
    )

    /**
     * Placed under noBackupFilesDir, so partial and installed files stay out of auto backup.
     * uninstall deletes this whole directory.
     */
    private val modelDir = File(context.applicationContext.noBackupFilesDir, "image-semantic/tinyclip-int8")
    /**
     * Complete files become an active install only when this file holds exactly MANIFEST. Deleting
     * it deactivates the install without removing any artifact.
     */
    private val manifestFile = File(modelDir, "installed.manifest")
    /**
     * Installation walks this list in order, so the large model file is fetched last. The first
     * two entries carry both hashes, and sha256 wins.
     */
    private val artifacts = listOf(
        Artifact(
            fileName = "vocab.json",
            bytes = 862_328,
            url = "https://huggingface.co/onnx-community/TinyCLIP-ViT-8M-16-Text-3M-YFCC15M-ONNX/resolve/9463a9c508a344c837ffefe9d724f3827bf2dc79/vocab.json",
            sha256 = "5047b556ce86ccaf6aa22b3ffccfc52d391ea4accdab9c2f2407da5b742d4363",
            gitBlob = "182766ce89b439768edadda342519f33802f5364",
        ),
        Artifact(
            fileName = "merges.txt",
            bytes = 524_619,
            url = "https://huggingface.co/onnx-community/TinyCLIP-ViT-8M-16-Text-3M-YFCC15M-ONNX/resolve/9463a9c508a344c837ffefe9d724f3827bf2dc79/merges.txt",
            sha256 = "9fd691f7c8039210e0fced15865466c65820d09b63988b0174bfe25de299051a",
            gitBlob = "76e821f1b6f0a9709293c3b6b51ed90980b3166b",
        ),
        Artifact(
            fileName = "tinyclip_int8.onnx",
            bytes = 24_281_512,
            url = "https://huggingface.co/onnx-community/TinyCLIP-ViT-8M-16-Text-3M-YFCC15M-ONNX/resolve/9463a9c508a344c837ffefe9d724f3827bf2dc79/onnx/model_int8.onnx",
            sha256 = "844d1a46ab18acf50c989e541b12fe3b6dc7f8d6004725b4e992d142788e0600",
        ),
    )
    /**
     * Expected total: 862,328 + 524,619 + 24,281,512 = 25,668,459 bytes, the denominator of every
     * progress value.
     */
    private val totalBytes = artifacts.sumOf { it.bytes }
    /**
     * SupervisorJob keeps a failed or cancelled launch from cancelling the scope, so later calls
     * can still launch. Dispatchers.IO suits the blocking file and socket work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Seeded from disk at construction, so a new manager reports an installed or resumable state
     * without starting any work.
     */
    private val state = MutableStateFlow<DownloadProgress>(initialStatus())
    /**
     * Read from caller threads and written from IO coroutines, hence volatile.
     */
    @Volatile
    private var pendingJob: Job? = null

    val stateFlow: StateFlow<DownloadProgress> = state.asStateFlow()
    /**
     * Needs an arm64-v8a ABI as well as a valid install. The file accessors and verifyInstallation
     * both gate on this.
     */
    val ready: Boolean get() = Build.SUPPORTED_ABIS.any { it.equals("arm64-v8a", ignoreCase = true) } && installed()

    fun isInstalled(): Boolean = installed()

    /**
     * Returns at once; the result arrives only through stateFlow.
     */
    fun installOrResume() {
        if (!Build.SUPPORTED_ABIS.any { it.equals("arm64-v8a", ignoreCase = true) }) {
            state.value = status(DownloadPhase.UNSUPPORTED, downloadedBytes(), "TinyCLIP image search requires a 64-bit ARM device.")
            return
        }
        // Skips the call when the model is already usable or an install is running, so repeated
        // calls don't start two writers on the same .part files.
        if (ready || pendingJob?.isActive == true) return
        // A cancelled job still unwinding has isActive false. Joining it first keeps its cleanup
        // from overlapping the new download.
        val previous = pendingJob
        pendingJob = scope.launch {
            previous?.join()
            modelDir.mkdirs()
            try {
                // Artifacts download one after another. A throw stops the loop and leaves earlier
                // verified files and the current .part for a resume.
                artifacts.forEach { downloadArtifact(it) }
                state.value = status(DownloadPhase.VERIFYING, totalBytes, "Verifying TinyCLIP artifacts…")
                // Re-hashes every final file, so the manifest is written only over a set that was
                // checked together.
                val valid = allArtifactsVerified()
                if (!valid) throw IllegalStateException("TinyCLIP integrity verification failed. Incomplete files were removed.")
                writeManifest()
                state.value = status(DownloadPhase.INSTALLED, totalBytes, "Installed and ready for offline image search.")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                state.value = status(DownloadPhase.ERROR, downloadedBytes(), error.message ?: "TinyCLIP download failed.")
            } finally {
                // Cleared only if pendingJob still points at this coroutine, so a newer job is not
                // forgotten.
                if (pendingJob === coroutineContext[Job]) pendingJob = null
            }
        }
    }

    /** Cancels the running download and keeps the partial files for a later resume. */
    fun pause() {
        // Does nothing when no job is tracked. The cancel runs in the scope, so pause returns
        // before the job has stopped.
        val job = pendingJob ?: return
        scope.launch {
            job.cancelAndJoin()
            // Set after cancelAndJoin, so it overwrites any DOWNLOADING state the job posted while
            // unwinding.
            state.value = status(DownloadPhase.PAUSED, downloadedBytes(), "Download paused. Progress is saved.")
        }
    }

    /** Cancels an ongoing download, then deletes every partial and verified artifact. */
    suspend fun uninstall() {
        val job = pendingJob
        // Waits for cancellation before deleting, so no writer still holds a .part file when the
        // directory is removed.
        job?.cancelAndJoin()
        pendingJob = null
        modelDir.deleteRecursively()
        // Re-derived from the now-empty directory, giving NOT_INSTALLED or UNSUPPORTED.
        state.value = initialStatus()
    }

    /** Re-checks the installed files; a failed check removes the manifest so the install is no longer active. */
    suspend fun verifyInstallation(): Boolean {
        // When not ready, returns false without hashing and leaves state untouched.
        if (!ready) return false
        state.value = status(DownloadPhase.VERIFYING, totalBytes, "Verifying installed TinyCLIP files…")
        val valid = allArtifactsVerified()
        // Only the manifest goes. A later installOrResume re-hashes each file and re-downloads any
        // that no longer match.
        if (!valid) manifestFile.delete()
        state.value = if (valid) {
            status(DownloadPhase.INSTALLED, totalBytes, "Installed and ready for offline image search.")
        } else {
            status(DownloadPhase.ERROR, message = "Corrupt TinyCLIP files were deactivated.")
        }
        return valid
    }

    /**
     * Unlike pause, this discards progress. Every .part file is deleted, and final files are
     * deleted only when the set is not an active install.
     */
    fun cancelDownload() {
        scope.launch {
            pendingJob?.cancelAndJoin()
            pendingJob = null
            artifacts.forEach { artifact ->
                partFile(artifact).delete()
                if (!installed()) artifactFile(artifact).delete()
            }
            if (!installed()) manifestFile.delete()
            state.value = initialStatus()
        }
    }

    fun vocabFile(): File = installedFile("vocab.json")

    fun mergesFile(): File = installedFile("merges.txt")

    fun modelFile(): File = installedFile("tinyclip_int8.onnx")

    private fun installedFile(name: String): File {
        val file = File(modelDir, name)
        if (ready && file.isFile) return file
        // error throws IllegalStateException with this message.
        error("Install TinyCLIP in Fylo Labs first.")
    }

    /**
     * Throws on any HTTP, size or hash failure, which installOrResume turns into ERROR.
     */
    private suspend fun downloadArtifact(artifact: Artifact) {
        val destination = artifactFile(artifact)
        if (destination.isFile && destination.length() == artifact.bytes && destination.verifiesArtifact(artifact)) {
            state.value = status(DownloadPhase.DOWNLOADING, downloadedBytes(), "Downloading verified TinyCLIP image model…")
            return
        }
        // A present but unverified final file is dropped before downloading again.
        destination.delete()
        val part = partFile(artifact)
        var offset = part.length().coerceAtMost(artifact.bytes)
        // A .part longer than the artifact cannot be a valid prefix. For example, a 900,000-byte
        // vocab.json.part against 862,328 expected restarts at 0.
        if (part.length() > artifact.bytes) {
            part.delete()
            offset = 0L
        }
        state.value = status(DownloadPhase.DOWNLOADING, downloadedBytes(), "Downloading verified TinyCLIP image model…")
        // A .part of exact size skips the network and goes straight to the length and hash checks.
        if (offset < artifact.bytes) {
            val connection = (URL(artifact.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 30_000
                requestMethod = "GET"
                instanceFollowRedirects = true
                // Request the raw bytes without any content encoding.
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("User-Agent", "Fylo/${Build.VERSION.SDK_INT} tinyclip-installer")
                // Asks only for the remainder; offset 400,000 sends "bytes=400000-".
                if (offset > 0L) setRequestProperty("Range", "bytes=$offset-")
            }
            try {
                val code = connection.responseCode
                val resumed = offset > 0L && code == HttpURLConnection.HTTP_PARTIAL
                // A server that ignores Range answers 200 with the whole file, so the saved prefix
                // is dropped and writing restarts at 0.
                if (offset > 0L && code == HttpURLConnection.HTTP_OK) {
                    part.delete()
                    offset = 0L
                } else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw IllegalStateException("Download server returned HTTP $code.")
                }
                // A resumed response must continue exactly at the requested offset.
                if (resumed && !(connection.getHeaderField("Content-Range").orEmpty().startsWith("bytes $offset-"))) {
                    throw IllegalStateException("The server returned an invalid resume range.")
                }
                RandomAccessFile(part, "rw").use { output ->
                    if (resumed) output.seek(offset) else output.setLength(0)
                    connection.inputStream.buffered(65_536).use { input ->
                        val buffer = ByteArray(65_536)
                        var sinceProgress = 0
                        while (true) {
                            // Checked between reads, so pause or cancel stops the loop without
                            // writing further buffers.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            sinceProgress += read
                            // Fails as soon as the write position passes the expected length.
                            check(output.filePointer <= artifact.bytes) { "Downloaded artifact exceeded expected size." }
                            // Progress is posted about every 256 KiB rather than per buffer, which
                            // limits state updates and the file-length scans in downloadedBytes.
                            if (sinceProgress >= 256 * 1024) {
                                sinceProgress = 0
                                state.value = status(DownloadPhase.DOWNLOADING, downloadedBytes(), "Downloading verified TinyCLIP image model…")
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
        // A dropped connection leaves a short .part, which is kept for a resume.
        if (part.length() != artifact.bytes) {
            throw IllegalStateException("Download stopped at ${part.length()} of ${artifact.bytes} bytes. Resume to continue.")
        }
        // The lambda runs only on failure, so the .part is deleted as the exception is built, and
        // that artifact restarts from zero next time.
        check(part.verifiesArtifact(artifact)) {
            part.delete()
            "Downloaded ${artifact.fileName} failed checksum verification and was removed."
        }
        check(part.renameTo(destination)) { "Could not stage ${artifact.fileName} for activation." }
        state.value = status(DownloadPhase.DOWNLOADING, downloadedBytes(), "Downloading verified TinyCLIP image model…")
    }

    /**
     * Checked in order: ABI first, then a complete install, then any leftover bytes, which count
     * as a paused download.
     */
    private fun initialStatus(): DownloadProgress = when {
        !Build.SUPPORTED_ABIS.any { it.equals("arm64-v8a", ignoreCase = true) } -> status(DownloadPhase.UNSUPPORTED, downloadedBytes(), "TinyCLIP image search requires a 64-bit ARM device.")
        installed() -> status(DownloadPhase.INSTALLED, totalBytes, "Installed and ready for offline image search.")
        downloadedBytes() > 0L -> status(DownloadPhase.PAUSED, downloadedBytes(), "A resumable TinyCLIP download is available.")
        else -> status(DownloadPhase.NOT_INSTALLED, 0L, "Image model not installed.")
    }

    private fun installed(): Boolean {
        // A missing manifest reads as null and fails here. Only lengths are compared, not hashes,
        // which keeps the ready getter cheap.
        if (manifestFile.readManifest() != MANIFEST) return false
        return artifacts.all { artifactFile(it).length() == it.bytes }
    }

    private fun allArtifactsVerified(): Boolean = artifacts.all { artifact ->
        val file = artifactFile(artifact)
        file.isFile && file.length() == artifact.bytes && file.verifiesArtifact(artifact)
    }

    private fun File.readManifest(): String? = runCatching { readText() }.getOrNull()

    /**
     * The text is synced to a temp file and then moved over the manifest, so readers see the old
     * or the full new text when atomic moves are supported. The fallback move lacks that
     * guarantee.
     */
    private fun writeManifest() {
        val temp = File(modelDir, manifestFile.name + ".tmp")
        FileOutputStream(temp).use {
            it.write(MANIFEST.toByteArray())
            it.fd.sync()
        }
        try {
            Files.move(temp.toPath(), manifestFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temp.toPath(), manifestFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun artifactFile(artifact: Artifact) = File(modelDir, artifact.fileName)
    private fun partFile(artifact: Artifact) = File(modelDir, artifact.fileName + ".part")
    /**
     * Adds final and .part lengths, each capped at the artifact size. For example, a complete
     * vocab.json (862,328) plus a 100,000-byte merges.txt.part gives 962,328.
     */
    private fun downloadedBytes(): Long = artifacts.sumOf { artifact ->
        artifactFile(artifact).length().coerceAtMost(artifact.bytes) + partFile(artifact).length().coerceAtMost(artifact.bytes)
    }
    /**
     * gitBlob is consulted only when sha256 is null.
     */
    private fun File.verifiesArtifact(artifact: Artifact): Boolean =
        artifact.sha256?.let { digestFile("SHA-256") == it }
            ?: artifact.gitBlob?.let { gitBlobSha1() == it }
            ?: false

    /** Git blob hash: SHA-1 over a "blob <size>\0" header followed by the file contents. */
    private fun File.gitBlobSha1(): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // The header uses the decimal on-disk length: a 10-byte file hashes "blob 10", then NUL,
        // then its bytes.
        digest.update("blob ${length()}\u0000".toByteArray())
        inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, matching the form of the hashes in
        // artifacts.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Streams the whole file through the named MessageDigest in 64 KiB chunks.
     */
    private fun File.digestFile(algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Every state carries totalBytes as its total. bytes defaults to 0, as in the corrupt-files
     * ERROR.
     */
    private fun status(status: DownloadPhase, bytes: Long = 0L, message: String? = null) = DownloadProgress(status, bytes, totalBytes, message)

    /**
     * MANIFEST is compared as exact text. If artifacts change but this string does not, old
     * installs still read as active whenever their lengths match.
     */
    private companion object {
        // Pinned to Hugging Face commit 9463a9c508a344c837ffefe9d724f3827bf2dc79.
        const val MANIFEST = "FYLO_TINYCLIP_INT8_V1\n9463a9c508a344c837ffefe9d724f3827bf2dc79\n" +
            "844d1a46ab18acf50c989e541b12fe3b6dc7f8d6004725b4e992d142788e0600\n" +
            "182766ce89b439768edadda342519f33802f5364\n" +
            "76e821f1b6f0a9709293c3b6b51ed90980b3166b\n"
    }
}
