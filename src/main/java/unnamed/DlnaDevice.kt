package unnamed

/** A media server found on the network: its name, description URL and ContentDirectory control URL. */
data class DlnaDevice(
    val name: String,
    val location: String,
    val controlUrl: String,
)
