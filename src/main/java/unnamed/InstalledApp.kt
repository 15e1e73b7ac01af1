package unnamed

/**
 * An installed app as the APK extractor lists it: identity, versions, install times, and the APK
 * parts (base first, then splits) it can save; [blockReason] says why it can't be saved, if so.
 */
data class InstalledApp(
    val packageName: String,
    val label: String,
    val versionName: String?,
    val versionCode: Long,
    val minSdkVersion: Int,
    val targetSdkVersion: Int,
    val firstInstallTimeMillis: Long,
    val lastUpdateTimeMillis: Long,
    val enabled: Boolean,
    val isSystemApp: Boolean,
    val isUpdatedSystemApp: Boolean,
    val parts: List<InstalledApkPart>,
    val totalBytes: Long,
    val blockReason: String?,
) {
    /** An app with split APKs is saved as a ZIP of all its parts. */
    val hasSplits: Boolean get() = parts.size > 1

    /** The file name offered when saving: label and version, ".apk" for one part, ".zip" for a set. */
    val displayName: String
        get() {
            val base = "$label ${versionName ?: versionCode}".map { if (it.isLetterOrDigit() || it in " ._-") it else '_' }
                .joinToString("").trim().ifBlank { packageName }
            return base + if (hasSplits) ".zip" else ".apk"
        }
}
