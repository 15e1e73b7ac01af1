package unnamed

/** Google Drive connection state: what the readiness probe found and where authorization stands. */
data class DriveState(
    val playServicesAvailable: Boolean,
    val oauthProbeCompleted: Boolean,
    val clientIdConfigured: Boolean,
    val packageName: String,
    val signingSha1: String?,
    val status: DriveConnectionStatus,
    val message: String,
    val isBusy: Boolean = false,
    val connectedAt: Long? = null,
)
