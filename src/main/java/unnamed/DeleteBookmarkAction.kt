/*
 * Drops the bookmark at the given position from the shared state, then saves the shortened list in
 * a launched coroutine.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun DeleteBookmarkAction(
    scope: CoroutineScope,
    bookmarks: androidx.compose.runtime.MutableState<List<Bookmark>>,
    index: Int,
    store: ReadingStateStore,
    bookId: String,
) {
    // An out-of-range index keeps every entry.
    val newList = bookmarks.value.filterIndexed { i, _ -> i != index }
    bookmarks.value = newList
    scope.launch { SaveBookmarksTask(store, bookId, newList) }
}
