/*
 * Immutable server status value; its defaults describe a stopped server with no URL, error, count
 * or transfers.
 */
package unnamed

data class PcServerState(
    val running: Boolean = false,
    val starting: Boolean = false,
    val url: String? = null,
    val port: Int = 0,
    val error: String? = null,
    val receivedCount: Int = 0,
    val transfers: List<PcTransferProgress> = emptyList()
)
