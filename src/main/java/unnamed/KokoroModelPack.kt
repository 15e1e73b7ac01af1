/*
 * Manages the Kokoro speech model files through a ModelDownloader, exposing its state, install,
 * pause, resume, cancel, removal and installed-file paths. installGate is handed to the downloader
 * as its gate: it runs the device check first, then requires free no-backup storage for the
 * remaining bytes plus headroom. Construction fails with IllegalStateException if the catalog's
 * pinned artifacts lack the model, tokenizer or any voice file.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import java.io.File
import java.util.Locale

internal class KokoroModelPack(
    context: Context,
    settings: PluginSettingsStore,
) {
    /**
     * Holding the application context keeps this object from retaining an Activity context.
     */
    private val context = context.applicationContext
    /**
     * parallelDownloads is passed as a lambda, so the setting is read each time it is invoked
     * rather than fixed at construction.
     */
    private val manager = ModelDownloader(this.context, FeatureCatalog.kokoroTts, ::installGate, {
        settings.settings.parallelDownloads
    })
    /**
     * Total size of every pinned artifact, summed from the catalog.
     */
    val expectedBytes = FeatureCatalog.kokoroTts.artifacts.sumOf { it.bytes }
    val state get() = manager.state
    suspend fun awaitReady() {
        manager.installOrResume()
    }
    suspend fun checkReady() = manager.verifyInstalledFiles()

    private fun installGate(remainingBytes: Long): GateResult {
        val device = checkDeviceSupport()
        if (!device.allowed) return device
        // Keep 128 MB of headroom on top of the remaining download size.
        val required = remainingBytes + 128L * 1024L * 1024L
        // StatFs measures the volume holding noBackupFilesDir; e.g. 300 MB still to download needs
        // 428 MB free there.
        val available = StatFs(context.noBackupFilesDir.absolutePath).availableBytes
        return if (available >= required) {
            GateResult(true)
        } else {
            GateResult(
                false,
                "Free at least ${required.toMegabytes()} in app storage before downloading Kokoro.",
            )
        }
    }

    /**
     * These calls forward straight to the downloader with no extra checks.
     */
    fun cancel() = manager.cancelDownload()
    fun resume() = manager.installOrResume()
    fun pause() = manager.pause()
    fun isInstalled() = manager.isInstalled()
    suspend fun remove() = manager.uninstall()
    fun refresh() = manager.refresh()

    /**
     * Returns the path the downloader assigns; it says nothing about whether the file exists yet.
     */
    val modelFile: File get() = manager.installedFile(KOKORO_MODEL_FILE)
    val tokenizerFile: File get() = manager.installedFile(KOKORO_TOKENIZER_FILE)
    fun getVoiceFile(voice: VoiceDescriptor) = manager.installedFile(voice.fileName)

    /**
     * Checks run in order and the first failure wins: non-arm64 ABI, then low-RAM flag, then total
     * memory below 3 × 2^30 bytes.
     */
    fun checkDeviceSupport(): GateResult {
        val arm64 = Build.SUPPORTED_ABIS.any { it.equals("arm64-v8a", ignoreCase = true) }
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memory)
        return when {
            !arm64 ->
                GateResult(false, "Kokoro voice generation requires a 64-bit ARM device.")
            activityManager.isLowRamDevice ->
                GateResult(false, "Kokoro is disabled on Android low-RAM devices.")
            memory.totalMem < 3L * 1024L * 1024L * 1024L ->
                GateResult(false, "Kokoro voice generation requires at least 3 GB physical RAM.")
            else -> GateResult(true)
        }
    }

    /**
     * Formats bytes as rounded binary megabytes with a US locale, e.g. 448,790,528 bytes gives
     * "428 MB".
     */
    private fun Long.toMegabytes(): String = "%.0f MB".format(Locale.US, this / (1024.0 * 1024.0))

    private companion object {
        const val KOKORO_MODEL_FILE = "kokoro_model_quantized.onnx"
        const val KOKORO_TOKENIZER_FILE = "kokoro_tokenizer.json"
    }

    /**
     * Runs after the property initializers, so the downloader already exists; the failure message
     * lists exactly the required names missing from the pinned set.
     */
    init {
        val pinned = FeatureCatalog.kokoroTts.artifacts.map { it.fileName }.toSet()
        val required =
            buildSet {
                add(KOKORO_MODEL_FILE)
                add(KOKORO_TOKENIZER_FILE)
                VoiceCatalog.voices.forEach { add(it.fileName) }
            }
        check(pinned.containsAll(required)) {
            "Kokoro manifest expects files that are not pinned: ${required - pinned}"
        }
    }
}
