/*
 * Builds the reader's WebViewClient. After each page load it scrolls to a stored fraction, it
 * serves resource requests from the book handler, and it turns in-book links into chapter loads.
 */
package unnamed

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal fun EpubWebViewClient(
    handler: BookResourceHandler,
    progress: androidx.compose.runtime.MutableState<Float?>,
    book: EpubBook,
    bookState: androidx.compose.runtime.MutableState<EpubBook?>,
    counts: MutableIntState,
    fontScale: FloatStateHolder,
    webView: androidx.compose.runtime.MutableState<ScrollableWebView?>,
    scope: CoroutineScope,
    store: ReadingStateStore,
    bookId: String,
): WebViewClient {
    return object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            // With no stored fraction nothing happens. Otherwise the scroll script runs, and then
            // setScrollOverflow receives progress and null.
            progress.value?.let {
                view.evaluateJavascript(scrollScript(it), null)
                setScrollOverflow(progress, null)
            }
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            handler.interceptRequest(request)

        // Links inside the book open the matching chapter; all other navigation is blocked.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url ?: return true
            // Every branch returns true, so the WebView never navigates by itself. A null URL,
            // another host or a null path stops here.
            if (uri.host != "reader.epub.example") return true
            val segment = uri.path?.trimStart('/') ?: return true
            // The path, minus its leading slashes, must equal a resolved chapter href exactly. No
            // match yields -1, and the current chapter stays.
            val targetChapter = book.chapters.indexOfFirst { book.resolvePath(it.href) == segment }
            if (targetChapter >= 0) {
                loadBookInto(bookState, counts, fontScale, progress, webView, scope, store, bookId, targetChapter)
            }
            return true
        }
    }
}
