/*
 * Holds a chapter's href and title, with data-class equality and copying.
 */
package unnamed

data class EpubChapter(
    val href: String,
    val title: String
)
