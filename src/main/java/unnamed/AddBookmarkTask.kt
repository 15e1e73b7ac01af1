/*
 * Appends a bookmark stamped with the current time to the shared list, saves the new list, then
 * shows a snackbar.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState

internal suspend fun AddBookmarkTask(
    book: EpubBook,
    progress: Float,
    store: ReadingStateStore,
    bookId: String,
    snackbarHostState: SnackbarHostState,
    sectionTitleFallback: String,
    counts: MutableIntState,
    bookmarks: androidx.compose.runtime.MutableState<List<Bookmark>>,
) {
    // The label comes from the last TOC entry whose resolved href matches the resolved fallback.
    // With no match, an index of 2 gives "Section 3".
    val currentTitle = book.toc.findLast { book.resolvePath(it.href) == book.resolvePath(sectionTitleFallback) }?.label
        ?: "Section ${getChapterIndex(counts) + 1}"
    val newBookmarks = getBookmarks(bookmarks) + Bookmark(getChapterIndex(counts), progress, currentTitle, System.currentTimeMillis())
    bookmarks.value = newBookmarks
    store.saveBookmarks(bookId, newBookmarks)
    snackbarHostState.showSnackbar("Bookmark added")
}
