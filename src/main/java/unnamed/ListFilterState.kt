package unnamed

/** Which media the media server shares; folders shares the storage roots as plain folders. */
data class ListFilterState(
    val videos: Boolean = true,
    val music: Boolean = true,
    val photos: Boolean = true,
    val folders: Boolean = true,
) {
    fun allowsKind(kind: MediaKind): Boolean = when (kind) {
        MediaKind.VIDEO -> videos
        MediaKind.AUDIO -> music
        MediaKind.IMAGE -> photos
    }

    fun allowsFiles(): Boolean = folders
}
