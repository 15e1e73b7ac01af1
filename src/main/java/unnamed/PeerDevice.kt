package unnamed

/** A Wi-Fi Direct peer; address is its MAC address. */
data class PeerDevice(
    val name: String,
    val address: String,
    val isAvailable: Boolean,
)
