/*
 * Immutable server status snapshot; the defaults describe a stopped server with no address, error
 * or viewers.
 */
package unnamed

data class DlnaServerState(
    val running: Boolean = false,
    val starting: Boolean = false,
    val friendlyName: String = "",
    val address: String? = null,
    val error: ServerIssue? = null,
    val viewers: kotlin.collections.List<DlnaViewer> = emptyList(),
    val stoppedForIdle: Boolean = false,
)
