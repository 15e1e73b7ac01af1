package unnamed

/** The active network as the speed test reports it; link speeds are null when not advertised. */
data class ConnectionInfo(
    val type: String,
    val metered: Boolean,
    val vpn: Boolean,
    val downlinkMbps: Int?,
    val uplinkMbps: Int?,
)
