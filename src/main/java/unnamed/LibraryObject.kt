package unnamed

/** An entry of the media server's ContentDirectory: a container or a media item. */
sealed interface LibraryObject {
    val parentId: String
    val title: String
}
