/*
 * Carries one search result as a chapter number, that chapter's title and a snippet.
 */
package unnamed

data class EpubSearchHit(
    val chapter: Int,
    val chapterTitle: String,
    val snippet: String
)
