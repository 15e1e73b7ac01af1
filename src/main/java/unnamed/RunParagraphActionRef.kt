/*
 * Captures the screen's editing and dirty states, the web view, the scope, the snackbar host and
 * the message strings, so a paragraph action can be started with just the action. Each call
 * forwards everything to runParagraphAction, with the action passed last.
 */
package unnamed

import android.webkit.WebView
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class RunParagraphActionRef(
    private val editing: State<Boolean>,
    private val dirty: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
    private val failureMessage: String,
    private val undoMessage: String,
    private val undoLabel: String,
) : (ParagraphAction) -> Unit {
    fun run(action: ParagraphAction) = runParagraphAction(
        editing, dirty, webView, scope, snackbarHost, failureMessage, undoMessage, undoLabel, action
    )

    override fun invoke(action: ParagraphAction) = run(action)
}
