package unnamed

/** What Manage on PC shares and allows; every permission is on by default. */
data class PcShareSettings(
    val images: Boolean = true,
    val videos: Boolean = true,
    val audio: Boolean = true,
    val documents: Boolean = true,
    val other: Boolean = true,
    val uploads: Boolean = true,
    val manageFiles: Boolean = true,
    val indexApps: Boolean = true,
    val manageApps: Boolean = true,
)
