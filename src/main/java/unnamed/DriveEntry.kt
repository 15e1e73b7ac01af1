package unnamed

/** One Drive file or folder as the Drive REST API lists it; size is -1 when Drive gives none. */
data class DriveEntry(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: Long,
    val modified: Long,
    val isFolder: Boolean,
) {
    /** Docs, Sheets, Slides and the other Workspace-native files have no binary content. */
    val isGoogleDoc: Boolean get() = !isFolder && mimeType.startsWith("application/vnd.google-apps.")
}
