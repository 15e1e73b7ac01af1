/*
 * Opens a search hit. It clears the loading flag and calls loadBookInto with the shared reader
 * state and the hit's chapter index. Unlike the bookmark path, it passes no progress value.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal fun OpenSectionAction(
    hit: EpubSearchHit,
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
    loadBookInto(book, counts, fontScale, progress, webView, scope, store, bookId, hit.chapter)
}
