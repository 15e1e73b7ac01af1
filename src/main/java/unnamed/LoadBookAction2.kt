/*
 * Opens a bookmark. It clears the loading flag, then calls loadBookInto with the shared reader
 * state, the bookmark's chapter index and its saved progress value.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal fun LoadBookAction2(
    bookmark: Bookmark,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    book: androidx.compose.runtime.MutableState<EpubBook?>,
    counts: MutableIntState,
    fontScale: FloatStateHolder,
    progress: androidx.compose.runtime.MutableState<Float?>,
    webView: androidx.compose.runtime.MutableState<ScrollableWebView?>,
    scope: CoroutineScope,
    store: ReadingStateStore,
    bookId: String,
) {
    loading.value = false
    loadBookInto(book, counts, fontScale, progress, webView, scope, store, bookId, bookmark.chapterIndex, bookmark.progress)
}
