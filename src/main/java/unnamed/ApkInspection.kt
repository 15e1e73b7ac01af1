package unnamed

/** What the APK inspector read from one APK: identity, SDK levels, access, components, signers, archive. */
data class ApkInspection(
    val displayName: String,
    val fileSizeBytes: Long,
    val sha256: String,
    val applicationLabel: String,
    val packageName: String,
    val versionName: String?,
    val versionCode: Long,
    val minSdk: Int,
    val targetSdk: Int,
    val compileSdk: Int?,
    val category: Int,
    val applicationFlags: List<String>,
    val permissions: List<ApkPermission>,
    val declaredPermissionCount: Int,
    val components: List<ApkComponent>,
    val activityCount: Int,
    val serviceCount: Int,
    val receiverCount: Int,
    val providerCount: Int,
    val certificates: List<ApkSigner>,
    val archive: ApkArchiveComposition,
    val notices: List<String>,
)
