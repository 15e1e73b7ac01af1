package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.util.Locale

/**
 * Download and lifecycle controller for exactly one model pack variant.
 */
class ModelPackManager(
    context: Context,
    settings: PluginSettingsStore,
    val variant: ModelPackVariant = ModelPackVariant.TINY
) {
    private val appContext: Context = context.applicationContext

    /**
     * Cellular permission is read through a lambda on each call, so settings changed after
     * construction still apply.
     */
    private val modelDownloader = ModelDownloader(
        context = appContext,
        definition = variant.files,
        gate = ::installGate,
        parallelDownloadsEnabled = { settings.settings.parallelDownloads },
    )

    /** Total size in bytes of all files of this variant. */
    val requiredBytes: Long = variant.files.artifacts.sumOf { it.bytes }

    /** Download state stream of this variant. */
    val downloadState: StateFlow<DownloadState>
        get() = modelDownloader.state

    /** Starts the download. */
    fun startDownload() = modelDownloader.installOrResume()

    /** Converts bytes to user-facing megabytes for storage error messages. */
    fun formatMegabytes(bytes: Long): String =
        String.format(Locale.US, "%.0f MB", bytes / 1_048_576.0)

    /** Pauses the download. */
    fun pauseDownload() = modelDownloader.pause()

    /** Resumes a paused download. */
    fun resumeDownload() = modelDownloader.installOrResume()

    /** Re-reads the install state and the device and storage gate. */
    fun refreshGate() = modelDownloader.refresh()

    /** Cancels the download. */
    fun cancel() = modelDownloader.cancelDownload()

    /** Returns whether the files of this variant are installed. */
    fun isInstalled(): Boolean = modelDownloader.isInstalled()

    /**
     * Suspends until the model pack is installed, or until its download is blocked, fails or is
     * paused; [downloadState] then tells which.
     */
    suspend fun ensureInstalled() {
        modelDownloader.installOrResume()
        modelDownloader.installJob?.join()
    }

    /** Cancels any download and deletes the variant's files. */
    suspend fun uninstall() = modelDownloader.uninstall()

    /** Verifies the installed files. */
    suspend fun verifyIntegrity(): Boolean = modelDownloader.verifyInstalledFiles()

    fun getDecoderModelFile(): File = modelDownloader.installedFile("decoder_model_quantized.onnx")

    fun getEncoderModelFile(): File = modelDownloader.installedFile("encoder_model_quantized.onnx")

    fun getVocabFile(): File = modelDownloader.installedFile("vocab.json")

    /**
     * Checks the device requirements and that free app storage covers the remaining
     * bytes plus the variant's headroom.
     */
    fun installGate(remainingBytes: Long): GateResult {
        // Device rejection returns first, so its reason wins and storage is never queried on
        // unsupported devices.
        val device = checkDevice()
        if (!device.allowed) return device
        // Example: 300 MB still to fetch plus 200 MB headroom needs 500 MB free.
        val requiredAfterInstall = remainingBytes + variant.requiredHeadroomBytes
        // Free space is measured on the volume holding noBackupFilesDir.
        val available = StatFs(appContext.noBackupFilesDir.absolutePath).availableBytes
        return if (available >= requiredAfterInstall) GateResult(true)
        else GateResult(
            allowed = false,
            reason = "Free at least ${formatMegabytes(requiredAfterInstall)} in app storage before downloading ${variant.displayName}.",
        )
    }

    /** Checks the CPU architecture and memory requirements of this variant. */
    fun checkDevice(): GateResult {
        // Any supported ABI counts, not only the primary one; case is ignored.
        val is64BitArm = Build.SUPPORTED_ABIS.any { it.equals("arm64-v8a", ignoreCase = true) }
        val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(memory)
        // Checks run in a fixed order and the first failure's reason is returned.
        if (!is64BitArm) return GateResult(false, "${variant.displayName} requires a 64-bit ARM device.")
        if (manager.isLowRamDevice) return GateResult(false, "${variant.displayName} is disabled on Android low-RAM devices.")
        // The message uses integer division by 2^30, so a 3.5 GiB minimum prints "3 GB".
        if (memory.totalMem < variant.minimumTotalMemoryBytes) {
            return GateResult(
                false,
                "${variant.displayName} requires at least ${variant.minimumTotalMemoryBytes / 1_073_741_824} GB physical RAM.",
            )
        }
        return GateResult(true)
    }

    companion object
}
