package unnamed

/**
 * Address under which the viewer serves a package image: the document host the slide page's content
 * policy lets images load from (see [ImageFiles]), followed by the part's zip path.
 */
object ImageDataUris {
    fun toDataUri(partPath: String): String = ImageFiles.dataUri(partPath)
}
