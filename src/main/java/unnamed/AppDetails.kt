package unnamed

/** What the APK extractor's info sheet adds for one installed package, read on demand. */
data class AppDetails(
    val signatureSha256: List<String>,
    val installerPackage: String?,
    val platformPermissions: List<String>,
    val flags: List<String>,
    val linuxUserId: Int,
    val sharedUserId: String?,
    val nativeLibraryDirectory: String?,
    val compileSdkVersion: Int?,
)
