package unnamed

/** A saved spot in a book: chapter, scroll fraction, a title and when it was added. */
data class Bookmark(
    val chapterIndex: Int,
    val progress: Float,
    val title: String,
    val createdAt: Long,
)
