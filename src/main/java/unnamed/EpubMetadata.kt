package unnamed

/** Title, author and cover image path read from an EPUB's package document. */
data class EpubMetadata(val title: String, val creator: String?, val coverHref: String?)
