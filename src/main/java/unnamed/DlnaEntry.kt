package unnamed

/** One child of a ContentDirectory container: a folder, or an item with its stream URL. */
data class DlnaEntry(
    val id: String,
    val title: String,
    val isContainer: Boolean,
    val resourceUrl: String?,
    val mimeType: String?,
    val sizeBytes: Long,
)
