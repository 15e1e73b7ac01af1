package unnamed

/** A player that fetched from the media server: its address, its name from the User-Agent, when it was last seen and what it plays. */
data class DlnaViewer(
    val address: String,
    val name: String?,
    val lastSeen: Long,
    val nowPlaying: String? = null,
)
