/*
 * Downloads a zipped segmentation model over HTTP into the app's no-backup storage, resuming
 * partial downloads where it can. It checks the archive and its two unpacked files against fixed
 * SHA-256 digests and sizes, then writes a manifest that marks the install complete.
 * installOrResume runs one IO coroutine through fetchArchive, the archive hash check, unzip, the
 * per-file checks and the manifest write, and publishes progress and outcome through a StateFlow
 * of DownloadState. Whether the model counts as installed depends only on the manifest text and
 * the file sizes, so deleting the manifest deactivates the model.
 */
package unnamed

import android.content.Context
import android.os.Build
import java.io.BufferedInputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext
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

class PortraitSegmentationModelManager(context: Context) {
    companion object {
        private const val VERSION = "0.58.0"
        private const val ARCHIVE_URL =
            "https://qaihub-public-assets.s3.us-west-2.amazonaws.com/qai-hub-models/models/mediapipe_selfie/releases/v0.58.0/mediapipe_selfie-onnx-w8a8.zip"
        private const val ARCHIVE_SHA256 = "b683eb46605c812d437b3ac7f9dbd85dd1df58f161ba5cee61290e2cde15eaf4"
        private const val MODEL_SHA256 = "d8ebda2757682c42e73604c8898e44fed1170e93db763de111e99dc1c6e955fd"
        private const val WEIGHTS_SHA256 = "2cfe9f3c85777a8480c11d1bf9bef1116c3649854d15361c19e34f802aa23458"
        /**
         * These are exact byte lengths: MODEL_SIZE and WEIGHTS_SIZE for the unpacked files, and
         * EXPECTED_BYTES for the archive, which also caps download writes and progress values.
         */
        private const val MODEL_SIZE = 165_199L
        private const val WEIGHTS_SIZE = 410_048L
        private const val EXPECTED_BYTES = 363_042L
        private const val BUFFER_SIZE = 65_536
    }
    /**
     * Android excludes noBackupFilesDir from backups, so the download is redone after a restore.
     */
    private val modelDir = File(context.applicationContext.noBackupFilesDir, "image-tools/portrait-segmentation")
    /**
     * The download grows in this file and is renamed to archiveFile only once it holds exactly
     * EXPECTED_BYTES.
     */
    private val partFile = File(modelDir, "mediapipe_selfie-onnx-w8a8.zip.part")
    private val archiveFile = File(modelDir, "mediapipe_selfie-onnx-w8a8.zip")
    private val modelFile = File(modelDir, "mediapipe_selfie.onnx")
    private val weightsFile = File(modelDir, "mediapipe_selfie.data")
    private val manifestFile = File(modelDir, "installed.manifest")
    /**
     * With SupervisorJob, a failing install coroutine does not cancel the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stateHolder = MutableStateFlow(initialState())
    /**
     * Volatile because callers' threads and IO coroutines both read and replace it.
     */
    @Volatile private var activeJob: Job? = null
    val stateFlow: StateFlow<DownloadState> = stateHolder.asStateFlow()

    fun isInstalled(): Boolean = isInstallComplete()
    fun requireModelFile(): File = if (isInstalled()) modelFile else error("Install portrait background removal first.")

    fun installOrResume() {
        if (isInstalled() || activeJob?.isActive == true) return
        // A job that is cancelled but not yet finished is joined first, so two jobs never write
        // the part file at once.
        val previous = activeJob
        activeJob = scope.launch {
            previous?.join()
            modelDir.mkdirs()
            try {
                fetchArchive()
                stateHolder.value = state(DownloadStatus.VERIFYING, EXPECTED_BYTES, "Verifying and unpacking portrait model…")
                if (sha256(archiveFile) != ARCHIVE_SHA256) throw IllegalStateException("Portrait model archive checksum failed.")
                unzip()
                // Checking size first skips hashing a wrong-sized file, because the && stops
                // early.
                if (modelFile.length() != MODEL_SIZE || sha256(modelFile) != MODEL_SHA256) throw IllegalStateException("Portrait model graph verification failed.")
                if (weightsFile.length() != WEIGHTS_SIZE || sha256(weightsFile) != WEIGHTS_SHA256) throw IllegalStateException("Portrait model weights verification failed.")
                // The manifest marks the unpacked files as verified and active.
                manifestFile.outputStream().use { output ->
                    output.write("FYLO_MEDIAPIPE_SELFIE_W8A8_V1\n$VERSION\n$ARCHIVE_SHA256\n$MODEL_SHA256\n$WEIGHTS_SHA256\n".toByteArray())
                    // Syncing puts the manifest on disk before the state reports INSTALLED.
                    output.fd.sync()
                }
                archiveFile.delete(); stateHolder.value = installedState()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a pause is not reported as an error and the part
                // file is kept.
                throw cancelled
            } catch (error: Throwable) {
                // On failure, the unpacked files and the manifest are removed, but the part file
                // stays so the download can resume.
                manifestFile.delete(); modelFile.delete(); weightsFile.delete()
                stateHolder.value = state(DownloadStatus.ERROR, downloadedBytes(), error.message ?: "Portrait model download failed.")
            } finally {
                // The field is cleared only if it still points to this job, so a newer job that
                // started meanwhile keeps its reference.
                if (activeJob === this.coroutineContext[Job]) activeJob = null
            }
        }
    }

    fun pause() {
        activeJob?.let { job -> scope.launch {
            // PAUSED is set only after the job has stopped, so the job cannot overwrite it with a
            // later DOWNLOADING update.
            job.cancelAndJoin(); stateHolder.value = state(DownloadStatus.PAUSED, downloadedBytes(), "Download paused. Progress is saved.")
        } }
    }

    fun cancelDownload() {
        // Unlike pause, this deletes the partial and complete archives, so the next install starts
        // from zero.
        scope.launch { activeJob?.cancelAndJoin(); activeJob = null; partFile.delete(); archiveFile.delete(); stateHolder.value = notInstalledState() }
    }

    suspend fun verifyNow(): Boolean {
        if (!isInstalled()) return false
        stateHolder.value = state(DownloadStatus.VERIFYING, EXPECTED_BYTES, "Verifying portrait model…")
        // Unlike isInstalled, this rehashes both files; on a mismatch the manifest is deleted and
        // isInstalled turns false.
        val valid = modelFile.length() == MODEL_SIZE && weightsFile.length() == WEIGHTS_SIZE &&
            sha256(modelFile) == MODEL_SHA256 && sha256(weightsFile) == WEIGHTS_SHA256
        if (!valid) manifestFile.delete()
        stateHolder.value = if (valid) installedState() else state(DownloadStatus.ERROR, 0L, "Corrupt portrait model files were deactivated.")
        return valid
    }

    suspend fun uninstall() {
        activeJob?.cancelAndJoin(); activeJob = null; modelDir.deleteRecursively(); stateHolder.value = notInstalledState()
    }

    // Continues a partial download with an HTTP Range request when the server supports it.
    private suspend fun fetchArchive() {
        // Example: a 100_000-byte part file gives offset 100_000 and a "bytes=100000-" Range
        // header. A part file longer than EXPECTED_BYTES is discarded and the download restarts at
        // zero.
        var offset = minOf(partFile.length(), EXPECTED_BYTES)
        if (partFile.length() > EXPECTED_BYTES) { partFile.delete(); offset = 0L }
        // A part file that is already complete is promoted without any network request.
        if (offset == EXPECTED_BYTES) { partFile.renameTo(archiveFile); return }
        val connection = (URL(ARCHIVE_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000; readTimeout = 30_000; requestMethod = "GET"
            // Asking for identity encoding keeps the received bytes equal to the archive bytes
            // counted against EXPECTED_BYTES.
            instanceFollowRedirects = true; setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("User-Agent", "Fylo/${Build.VERSION.SDK_INT} portrait-model-installer")
            if (offset > 0L) setRequestProperty("Range", "bytes=$offset-")
        }
        try {
            val code = connection.responseCode
            // The code appends only when a ranged request gets 206. A 200 means the whole body was
            // sent, so the code restarts at offset zero.
            val appending = offset > 0L && code == HttpURLConnection.HTTP_PARTIAL
            if (offset > 0L && code == HttpURLConnection.HTTP_OK) { partFile.delete(); offset = 0L }
            else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw IllegalStateException("Download server returned HTTP $code.")
            }
            RandomAccessFile(partFile, "rw").use { file ->
                if (appending) file.seek(offset) else file.setLength(0L)
                BufferedInputStream(connection.inputStream, BUFFER_SIZE).use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        // Checking for cancellation between chunks lets pause stop the loop, while
                        // the bytes already written stay in the part file.
                        coroutineContext.ensureActive(); val read = input.read(buffer); if (read < 0) break
                        file.write(buffer, 0, read)
                        if (file.filePointer > EXPECTED_BYTES) throw IllegalStateException("Portrait model download exceeded expected size.")
                        stateHolder.value = state(DownloadStatus.DOWNLOADING, file.filePointer, "Downloading portrait background removal…")
                    }
                }
            }
            // A short body is not an error that loses data: the part file remains for the next
            // resume.
            if (partFile.length() != EXPECTED_BYTES) throw IllegalStateException("Download stopped early. Resume to continue.")
            if (!partFile.renameTo(archiveFile)) throw IllegalStateException("Could not activate downloaded portrait archive.")
        } finally { connection.disconnect() }
    }

    private fun unzip() {
        modelFile.delete(); weightsFile.delete()
        ZipInputStream(BufferedInputStream(archiveFile.inputStream())).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.isDirectory) continue
                // Entries are matched by their last path segment, so the files can sit in a folder
                // inside the zip. Any other entry is skipped.
                val target = when (entry.name.substringAfterLast('/')) {
                    "mediapipe_selfie.onnx" -> modelFile; "mediapipe_selfie.data" -> weightsFile; else -> null
                } ?: continue
                target.outputStream().use { output -> zip.copyTo(output, BUFFER_SIZE) }
            }
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val b = ByteArray(BUFFER_SIZE); while (true) {
            val r = input.read(b); if (r < 0) break; digest.update(b, 0, r)
        } }
        // Each byte becomes two lowercase hex digits, matching the format of the digest constants.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun File.readTextOrNull(): String? = runCatching { readText() }.getOrNull()

    /**
     * The larger of the two lengths is used because the bytes live in the part file before the
     * rename and in the archive after it.
     */
    private fun downloadedBytes(): Long = minOf(maxOf(partFile.length(), archiveFile.length()), EXPECTED_BYTES)
    private fun state(status: DownloadStatus, bytes: Long = 0L, message: String? = null) =
        DownloadState(status, bytes, EXPECTED_BYTES, message)
    /**
     * This checks only the manifest text and file sizes, with no hashing, so it stays cheap when
     * called from the constructor and isInstalled.
     */
    private fun isInstallComplete(): Boolean = manifestFile.readTextOrNull() == "FYLO_MEDIAPIPE_SELFIE_W8A8_V1\n$VERSION\n$ARCHIVE_SHA256\n$MODEL_SHA256\n$WEIGHTS_SHA256\n" &&
        modelFile.length() == MODEL_SIZE && weightsFile.length() == WEIGHTS_SIZE
    private fun initialState() = when {
        isInstallComplete() -> installedState()
        // Leftover bytes on disk at startup are shown as a paused, resumable download.
        downloadedBytes() > 0L -> state(DownloadStatus.PAUSED, downloadedBytes(), "A resumable portrait-model download is available.")
        else -> notInstalledState()
    }
    private fun installedState() = state(DownloadStatus.INSTALLED, EXPECTED_BYTES, "Installed for offline portrait background removal.")
    private fun notInstalledState() = state(DownloadStatus.NOT_INSTALLED, 0L, "Portrait background removal is not installed.")
}
