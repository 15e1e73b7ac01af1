/*
 * Builds admission checks for model-pack downloads. Each gate compares free space on the
 * filesystem holding noBackupFilesDir against the requested extra bytes plus fixed headroom, and
 * on refusal returns a GateResult with a user-facing message. The three pack factories pair a
 * FeatureCatalog entry with one gate, through a lambda that forwards its byte argument as
 * extraBytes.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.StatFs
import java.util.Locale

object StorageRequirements {
    fun qwenLocalChatGate(context: Context, extraBytes: Long): GateResult {
        // The device capability check comes first and its refusal is returned unchanged, so
        // storage is measured only on admitted devices.
        val capabilityGate = DeviceRequirements.admitLocalChat(context, "Qwen local chat", 1_610_612_736L)
        if (!capabilityGate.allowed) {
            return capabilityGate
        }
        val available = StatFs(context.noBackupFilesDir.absolutePath).availableBytes
        // Headroom is 768 MB here, against 128 MB for storageGate and 256 MB for arm64Gate.
        val required = extraBytes + 768L * 1024L * 1024L
        if (available < required) {
            return GateResult(
                false,
                "Free at least ${formatBytes(required)} in app storage before downloading.",
            )
        }
        return GateResult(true)
    }

    fun storageGate(context: Context, extraBytes: Long): GateResult {
        val available = StatFs(context.noBackupFilesDir.absolutePath).availableBytes
        // Example: extraBytes of 512 MB requires 640 MB free, and a refusal reads "Free at least
        // 640 MB before downloading."
        val required = extraBytes + 128L * 1024L * 1024L
        if (available < required) {
            return GateResult(
                false,
                "Free at least ${formatBytes(required)} before downloading.",
            )
        }
        return GateResult(true)
    }

    fun arm64Gate(context: Context, extraBytes: Long): GateResult {
        // ABI names are matched case-insensitively, and a device without arm64-v8a is refused
        // before free space is read.
        val supportsArm64 =
            Build.SUPPORTED_ABIS.any { it.equals("arm64-v8a", ignoreCase = true) }
        if (!supportsArm64) {
            return GateResult(false, "Local chat requires a 64-bit ARM device.")
        }
        val available = StatFs(context.noBackupFilesDir.absolutePath).availableBytes
        val required = extraBytes + 256L * 1024L * 1024L
        if (available < required) {
            return GateResult(
                false,
                "Free at least ${formatBytes(required)} in app storage before downloading.",
            )
        }
        return GateResult(true)
    }

    fun formatBytes(bytes: Long): String {
        // Uses binary units: one decimal of GB at or above 1024^3 bytes, otherwise whole MB, so a
        // value just under 1 GB can still print as "1024 MB"; Locale.US fixes the decimal point.
        return if (bytes >= 1024L * 1024L * 1024L) {
            "%.1f GB".format(Locale.US, bytes / (1024.0 * 1024.0 * 1024.0))
        } else {
            "%.0f MB".format(Locale.US, bytes / (1024.0 * 1024.0))
        }
    }

    fun qwenLocalPack(context: Context): VerifiedModelPackManager {
        // The gate lambda captures the application context rather than the one passed in, because
        // the lambda lives as long as the returned manager.
        val appContext = context.applicationContext
        return VerifiedModelPackManager(
            appContext,
            FeatureCatalog.qwenLocalChat,
        ) { bytes ->
            qwenLocalChatGate(appContext, bytes)
        }
    }

    fun qwenSmallPack(context: Context): VerifiedModelPackManager {
        val appContext = context.applicationContext
        return VerifiedModelPackManager(
            appContext,
            FeatureCatalog.qwenSmallChat,
        ) { bytes -> arm64Gate(appContext, bytes) }
    }

    fun realEsrganPack(context: Context): VerifiedModelPackManager {
        val appContext = context.applicationContext
        return VerifiedModelPackManager(
            appContext,
            FeatureCatalog.realEsrganEnhancer,
        ) { bytes -> storageGate(appContext, bytes) }
    }
}
