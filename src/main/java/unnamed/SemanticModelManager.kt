/*
 * Downloads, verifies and installs a fixed pair of files, a model and its vocabulary, into the
 * app's no-backup storage, and reports progress through a state flow. install launches one
 * coroutine that fetches the vocabulary and then the model into .part files, resuming with HTTP
 * Range requests. That coroutine then checks sizes and digests, moves both files into place and
 * writes a manifest last. isInstalled treats the install as complete only when that manifest
 * matches exactly and both sizes are exact. pause, cancelDownload and uninstall each stop the
 * active job with cancelAndJoin before changing state or files, and activeJob is the shared handle
 * they all coordinate on.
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SemanticModelManager(context: Context) {
    companion object {
        /**
         * Exact byte lengths the downloaded files must have; downloads fail once they grow past
         * them, and isInstalled requires equality.
         */
        private const val MAXIMUM_ARTIFACT_BYTES = 23026053L
        private const val MAXIMUM_VOCAB_BYTES = 231508L
        /**
         * Sum of the two sizes above (23026053 + 231508 = 23257561), reported as the byte total
         * while verifying and once installed.
         */
        private const val TOTAL_BYTES = 23257561L
        /**
         * Lowercase hex digests, compared as strings with the output of computeDigestHex and
         * computeGitBlobSha1, which format each byte with %02x.
         */
        private const val MODEL_SHA256 = "4278337fd0ff3c68bfb6291042cad8ab363e1d9fbc43dcb499fe91c871902474"
        private const val VOCAB_SHA256 = "07eced375cec144d27c900241f3e339478dec958f92fddbc551f295c992038a3"
        private const val VOCAB_GIT_SHA1 = "fb140275c155a9c7c5a3b3e0e77a9e839594a938"
        /**
         * Written verbatim after a successful install; isInstalled and purgeStaleInstall require
         * an exact string match, so changing any constant in it makes existing installs count as
         * stale.
         */
        private const val MANIFEST = "FYLO_MINILM_QINT8_V2\n" +
            "1110a243fdf4706b3f48f1d95db1a4f5529b4d41\n" +
            MODEL_SHA256 + "\n" +
            VOCAB_SHA256 + "\n" +
            VOCAB_GIT_SHA1 + "\n"

        /**
         * Both URLs pin the same revision that the manifest's second line records.
         */
        private const val MODEL_URL = "https://huggingface.co/sentence-transformers/" +
            "all-MiniLM-L6-v2/resolve/1110a243fdf4706b3f48f1d95db1a4f5529b4d41/" +
            "onnx/model_qint8_arm64.onnx"
        private const val VOCAB_URL = "https://huggingface.co/sentence-transformers/" +
            "all-MiniLM-L6-v2/resolve/1110a243fdf4706b3f48f1d95db1a4f5529b4d41/" +
            "vocab.txt"
    }

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed download from cancelling the scope for later jobs; the IO
     * dispatcher is used because all work here is blocking file and socket I/O.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * noBackupFilesDir keeps these large files out of automatic backup.
     */
    private val modelDir = File(appContext.noBackupFilesDir, "semantic/minilm-l6-v2-qint8")
    private val modelFile = File(modelDir, "model_qint8_arm64.onnx")
    private val vocabFile = File(modelDir, "vocab.txt")
    /**
     * The .part files hold in-progress downloads and outlive pause and process death, which is
     * what lets downloadFile resume from their length.
     */
    private val modelPartFile = File(modelDir, "model_qint8_arm64.onnx.part")
    private val vocabPartFile = File(modelDir, "vocab.txt.part")
    private val manifestFile = File(modelDir, "installed.manifest")
    /**
     * Must stay below the file fields: initialState reads them, and property initializers run in
     * declaration order.
     */
    private val stateFlow = MutableStateFlow(initialState())
    /**
     * Written from the download coroutine's finally block and read from callers' threads, hence
     * volatile.
     */
    @Volatile
    private var activeJob: Job? = null
    val state: StateFlow<DownloadProgress> = stateFlow.asStateFlow()

    /**
     * A cheap check without hashing: exact manifest text plus exact sizes. verifyInstalledFiles
     * does the full digest check.
     */
    val isInstalled: Boolean
        get() = manifestFile.isFile &&
            readTextOrNull(manifestFile) == MANIFEST &&
            modelFile.isFile &&
            modelFile.length() == MAXIMUM_ARTIFACT_BYTES &&
            vocabFile.isFile &&
            vocabFile.length() == MAXIMUM_VOCAB_BYTES

    val isSupportedAndInstalled: Boolean
        get() = isArm64Supported && isInstalled

    val isArm64Supported: Boolean
        get() = Build.SUPPORTED_ABIS.any { it.equals("arm64-v8a", ignoreCase = true) }

    /**
     * Full integrity pass over installed files. On any mismatch or I/O error it deletes the
     * manifest and both final files, leaves the .part files, and reports ERROR.
     */
    suspend fun verifyInstalledFiles(): Boolean {
        if (!isInstalled) return false
        stateFlow.value = DownloadProgress(
            DownloadPhase.VERIFYING,
            TOTAL_BYTES,
            message = "Verifying installed files…"
        )
        val valid = try {
            modelFile.length() == MAXIMUM_ARTIFACT_BYTES &&
                vocabFile.length() == MAXIMUM_VOCAB_BYTES &&
                computeDigestHex(modelFile, "SHA-256") == MODEL_SHA256 &&
                computeDigestHex(vocabFile, "SHA-256") == VOCAB_SHA256 &&
                computeGitBlobSha1(vocabFile) == VOCAB_GIT_SHA1
        } catch (_: Throwable) {
            // Any read failure counts as corruption instead of propagating.
            false
        }
        if (valid) {
            stateFlow.value = installedState()
        } else {
            manifestFile.delete()
            modelFile.delete()
            vocabFile.delete()
            stateFlow.value = DownloadProgress(
                DownloadPhase.ERROR,
                message = "Installed files were corrupt and have been removed."
            )
        }
        return valid
    }

    /**
     * Does nothing while a job is still active or the files are installed; on devices without
     * arm64 it only publishes the unsupported state.
     */
    fun install() {
        if (!isArm64Supported) {
            stateFlow.value = unsupportedState()
            return
        }
        // After pause, activeJob can still point to a job that is cancelling (isActive false) but
        // not finished, so it is kept as previousJob and joined below.
        if (activeJob?.isActive == true || isInstalled) return
        val previousJob = activeJob
        activeJob = scope.launch {
            // A paused job may still be stopping; wait so only one job writes the .part files.
            previousJob?.join()
            modelDir.mkdirs()
            // Removes final files that lack a matching manifest, for example after a run that died
            // between moving the files and writing the manifest; .part files are kept for
            // resuming.
            purgeStaleInstall()
            try {
                reportDownloading()
                // The vocabulary goes first; reportDownloading picks its label from whether the
                // vocabulary part is complete.
                downloadFile(VOCAB_URL, vocabPartFile, MAXIMUM_VOCAB_BYTES)
                downloadFile(MODEL_URL, modelPartFile, MAXIMUM_ARTIFACT_BYTES)
                stateFlow.value = DownloadProgress(
                    DownloadPhase.VERIFYING,
                    TOTAL_BYTES,
                    message = "Verifying model and vocabulary…"
                )
                // Each failing check throws IllegalStateException, which the Throwable handler
                // turns into ERROR with that message.
                check(vocabPartFile.length() == MAXIMUM_VOCAB_BYTES) { "Vocabulary size verification failed." }
                check(modelPartFile.length() == MAXIMUM_ARTIFACT_BYTES) { "Model size verification failed." }
                // On a digest mismatch the message lambda also deletes the part file, so the next
                // install downloads it from zero instead of resuming a bad file.
                check(computeDigestHex(vocabPartFile, "SHA-256") == VOCAB_SHA256) {
                    vocabPartFile.delete()
                    "Vocabulary SHA-256 verification failed. Resume to download it again."
                }
                check(computeGitBlobSha1(vocabPartFile) == VOCAB_GIT_SHA1) {
                    vocabPartFile.delete()
                    "Vocabulary source verification failed. Resume to download it again."
                }
                check(computeDigestHex(modelPartFile, "SHA-256") == MODEL_SHA256) {
                    modelPartFile.delete()
                    "Model integrity verification failed. Resume to download it again."
                }
                // The manifest is written only after both moves, so a crash between them leaves
                // isInstalled false.
                moveFile(vocabPartFile, vocabFile)
                moveFile(modelPartFile, modelFile)
                writeManifest()
                stateFlow.value = installedState()
            } catch (cancellation: CancellationException) {
                // Rethrown so that pause and cancel are not reported as ERROR; those callers set
                // the state themselves.
                throw cancellation
            } catch (throwable: Throwable) {
                stateFlow.value = DownloadProgress(
                    DownloadPhase.ERROR,
                    partialBytes(),
                    message = throwable.message ?: "The model download could not be completed."
                )
            } finally {
                // Clears the handle only if it still refers to this coroutine, because a newer
                // install may already have replaced it.
                if (activeJob === coroutineContext[Job]) activeJob = null
            }
        }
    }

    /**
     * Cancels asynchronously and keeps the .part files; PAUSED is skipped when the job finished
     * installing before cancellation took effect.
     */
    fun pause() {
        val job = activeJob ?: return
        scope.launch {
            job.cancelAndJoin()
            if (!isInstalled) stateFlow.value = DownloadProgress(
                DownloadPhase.PAUSED,
                partialBytes(),
                message = "Download paused. Your progress is saved."
            )
        }
    }

    /**
     * Unlike pause, deletes both .part files once the job has stopped; the final installed files
     * are not touched here.
     */
    fun cancelDownload() {
        val job = activeJob
        scope.launch {
            job?.cancelAndJoin()
            // deleteIfExists counts an already missing file as success.
            val cleaned = modelPartFile.deleteIfExists() && vocabPartFile.deleteIfExists()
            stateFlow.value = if (cleaned) notInstalledState() else DownloadProgress(
                DownloadPhase.ERROR,
                partialBytes(),
                message = "Some incomplete private download bytes could not be removed."
            )
        }
    }

    /**
     * Suspends until the active job has stopped, then removes the whole directory, including .part
     * files and the manifest.
     */
    suspend fun uninstall() {
        activeJob?.cancelAndJoin()
        activeJob = null
        modelDir.deleteRecursively()
        stateFlow.value = if (isArm64Supported) notInstalledState() else unsupportedState()
    }

    /**
     * Throws IllegalStateException unless isInstalled holds at call time.
     */
    fun getInstalledModelFile(): File {
        check(isInstalled) { "The semantic model is not installed." }
        return modelFile
    }

    fun getInstalledVocabFile(): File {
        check(isInstalled) { "The semantic vocabulary is not installed." }
        return vocabFile
    }

    /**
     * Startup state: leftover .part bytes, for example 5000 from an earlier run, surface as PAUSED
     * with that byte count.
     */
    private fun initialState(): DownloadProgress = when {
        !isArm64Supported -> unsupportedState()
        isInstalled -> installedState()
        partialBytes() > 0L -> DownloadProgress(
            DownloadPhase.PAUSED,
            partialBytes(),
            message = "A resumable download is available."
        )
        else -> notInstalledState()
    }

    private fun unsupportedState() = DownloadProgress(
        DownloadPhase.UNSUPPORTED,
        message = "This qint8 build requires a 64-bit ARM device."
    )

    private fun notInstalledState() = DownloadProgress(
        DownloadPhase.NOT_INSTALLED,
        0L,
        message = "Model not installed."
    )

    private fun installedState() = DownloadProgress(
        DownloadPhase.INSTALLED,
        TOTAL_BYTES,
        message = "Installed and ready for offline use."
    )

    /**
     * Any manifest mismatch, including a missing or unreadable file (null), deletes the final
     * artifacts.
     */
    private fun purgeStaleInstall() {
        if (readTextOrNull(manifestFile) != MANIFEST) {
            manifestFile.delete()
            modelFile.delete()
            vocabFile.delete()
        }
    }

    /**
     * Resumes into destination from its current length when the server honours the Range request,
     * and otherwise rewrites it from byte 0. It returns without a request when the file already
     * has exactly expectedBytes.
     */
    private suspend fun downloadFile(url: String, destination: File, expectedBytes: Long) {
        destination.parentFile?.mkdirs()
        var resumeOffset = if (destination.exists()) destination.length() else 0L
        // A partial file larger than the artifact cannot be resumed; start over.
        if (resumeOffset > expectedBytes) {
            destination.delete()
            resumeOffset = 0L
        }
        if (resumeOffset == expectedBytes) return
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            requestMethod = "GET"
            // Identity encoding keeps the received bytes equal to the file bytes, so lengths can
            // be compared with expectedBytes and used as Range offsets.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("User-Agent", "Fylo/${Build.VERSION.SDK_INT} semantic-model-installer")
            // Example: 1000 bytes on disk sends bytes=1000- and expects a 206 whose Content-Range
            // starts with "bytes 1000-".
            if (resumeOffset > 0L) setRequestProperty("Range", "bytes=$resumeOffset-")
        }
        try {
            val responseCode = connection.responseCode
            val resume = resumeOffset > 0L && responseCode == HttpURLConnection.HTTP_PARTIAL
            // A 200 answer to a range request means the whole file is coming, so the partial file
            // is discarded and writing starts at 0.
            if (resumeOffset > 0L && responseCode == HttpURLConnection.HTTP_OK) destination.delete()
            val offset = if (resume) resumeOffset else 0L
            check(responseCode in setOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL)) {
                "Download server returned HTTP $responseCode."
            }
            if (resume) {
                // Stops bytes from being appended at an offset other than the one where the file
                // ends.
                check(
                    connection.getHeaderField("Content-Range").orEmpty()
                        .startsWith("bytes $offset-")
                ) { "The download server returned an invalid resume range." }
            }
            RandomAccessFile(destination, "rw").use { output ->
                if (resume) output.seek(offset) else output.setLength(0L)
                connection.inputStream.buffered(65536).use { input ->
                    val buffer = ByteArray(65536)
                    var sinceReport = 0L
                    while (true) {
                        // Cancellation from pause or cancelDownload is checked once per buffer,
                        // between reads.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        sinceReport += read
                        // Progress is published about every 256 KiB (262144 bytes), that is, every
                        // four full 64 KiB reads.
                        if (sinceReport >= 256L * 1024L) {
                            reportDownloading()
                            sinceReport = 0L
                        }
                        // Checked after the write, so an oversized body can leave up to one extra
                        // buffer on disk; the next call sees resumeOffset above expectedBytes and
                        // deletes the file.
                        check(output.filePointer <= expectedBytes) {
                            "Downloaded artifact exceeded its expected size."
                        }
                    }
                }
            }
            // A stream that ends early keeps its bytes; the thrown message reaches the ERROR state
            // and a later install resumes from there.
            check(destination.length() == expectedBytes) {
                "Download stopped at ${destination.length()} of $expectedBytes bytes. Resume to continue."
            }
            reportDownloading()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The label switches to the model once the vocabulary part reaches full size, matching the
     * vocabulary-first download order.
     */
    private fun reportDownloading() {
        val currentBytes = partialBytes()
        val label = if (vocabPartFile.length() < MAXIMUM_VOCAB_BYTES) {
            "Downloading tokenizer vocabulary…"
        } else {
            "Downloading quantized model…"
        }
        stateFlow.value = DownloadProgress(
            DownloadPhase.DOWNLOADING,
            currentBytes,
            message = label
        )
    }

    /**
     * Each part's length is clamped to its maximum so an oversized partial cannot push progress
     * past TOTAL_BYTES; missing files count as 0.
     */
    private fun partialBytes(): Long =
        modelPartFile.length().coerceAtMost(MAXIMUM_ARTIFACT_BYTES) +
            vocabPartFile.length().coerceAtMost(MAXIMUM_VOCAB_BYTES)

    /**
     * Writes to a temporary file and fsyncs it before moving, so manifestFile never exists with
     * partial contents.
     */
    private fun writeManifest() {
        val temporaryManifest = File(modelDir, "installed.manifest.tmp")
        FileOutputStream(temporaryManifest).use { output ->
            output.write(MANIFEST.toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        moveFile(temporaryManifest, manifestFile)
    }

    /**
     * Falls back to a plain replacing move where the filesystem cannot move atomically.
     */
    private fun moveFile(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        try {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
    }

    /**
     * Streams the file in 64 KiB blocks and returns lowercase hex, two characters per byte, which
     * gives 64 characters for SHA-256.
     */
    private fun computeDigestHex(file: File, algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    // Git blob hash: SHA-1 over a "blob <size>\0" header followed by the file content.
    private fun computeGitBlobSha1(file: File): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // The header uses the decimal byte length, for example "blob 231508" followed by a NUL for
        // a complete vocabulary file.
        digest.update("blob ${file.length()}\u0000".toByteArray(Charsets.UTF_8))
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    /**
     * Any read error, including a missing file, yields null, which never equals MANIFEST.
     */
    private fun readTextOrNull(file: File): String? =
        try { file.readText(Charsets.UTF_8) } catch (_: Throwable) { null }

    /**
     * True when the file is absent or was deleted.
     */
    private fun File.deleteIfExists(): Boolean = !exists() || delete()
}
