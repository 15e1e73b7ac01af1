package unnamed

/** The titles the media server shows for its containers, in the phone's language. */
data class DlnaLabels(
    val deviceName: String,
    val videos: String,
    val music: String,
    val photos: String,
    val other: String,
    val rootTitle: String,
)
