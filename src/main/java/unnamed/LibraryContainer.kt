package unnamed

/** A browsable container; childCount is null when it isn't known without listing. */
data class LibraryContainer(
    val objectId: String,
    override val parentId: String,
    override val title: String,
    val childCount: Int? = null,
) : LibraryObject
