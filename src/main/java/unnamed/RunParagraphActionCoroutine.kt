/*
 * Reports the outcome of a paragraph action that ran in the web view, using a snackbar, and lets
 * the user undo a deletion.
 */
package unnamed

import android.webkit.WebView
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RunParagraphActionCoroutine(
    private val result: String?,
    private val snackbarHost: SnackbarHostState,
    private val message: String,
    private val action: ParagraphAction,
    private val undoMessage: String,
    private val undoLabel: String,
    private val webView: MutableState<WebView?>,
) : suspend (CoroutineScope) -> Unit {
    suspend fun run() {
        // Only the exact string "true" counts as success; a null result or any other text shows
        // the failure message and stops.
        if (result != "true") {
            snackbarHost.showSnackbar(message)
            return
        }
        // Successful actions other than deletion finish silently, with no undo offer.
        if (action != ParagraphAction.DELETE) return
        val snackbarResult = snackbarHost.showSnackbar(
            undoMessage, undoLabel, duration = SnackbarDuration.Short
        )
        // Runs only if the user taps undo before the short snackbar times out; the script guard
        // skips the call when the page lacks the restore function, and a null web view skips it
        // entirely.
        if (snackbarResult == SnackbarResult.ActionPerformed) {
            webView.value?.evaluateJavascript(
                "window.fyRestoreParagraph&&window.fyRestoreParagraph()", null
            )
        }
    }

    override suspend fun invoke(scope: CoroutineScope) = run()
}
