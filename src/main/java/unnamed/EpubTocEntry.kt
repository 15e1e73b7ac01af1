package unnamed

/**
 * An entry of an EPUB table of contents.
 *
 * @property label Display title of the entry.
 * @property href Link target of the entry.
 * @property depth Nesting depth of the entry.
 */
data class EpubTocEntry(
    val label: String,
    val href: String,
    val depth: Int,
)
