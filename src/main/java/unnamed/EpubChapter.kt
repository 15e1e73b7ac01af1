package unnamed

/**
 * Equality and hashing cover both href and title.
 */
internal data class EpubChapter(
    val href: String,
    val title: String
)
