package unnamed

import android.webkit.WebView
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [action] in the editor page through window.fyParagraphAction and hands its answer to
 * [RunParagraphActionCoroutine]: a failure message, or an undo offer after a delete. Nothing runs
 * outside edit mode or without a WebView; an action that ran leaves the document [dirty].
 */
fun runParagraphAction(
    editing: State<Boolean>,
    dirty: MutableState<Boolean>,
    webView: MutableState<WebView?>,
    scope: CoroutineScope,
    snackbarHost: SnackbarHostState,
    failureMessage: String,
    undoMessage: String,
    undoLabel: String,
    action: ParagraphAction,
) {
    if (!editing.value) return
    val view = webView.value ?: return
    view.evaluateJavascript(
        "window.fyParagraphAction?window.fyParagraphAction('${action.command}'):false"
    ) { result ->
        if (result == "true") dirty.value = true
        scope.launch {
            RunParagraphActionCoroutine(result, snackbarHost, failureMessage, action, undoMessage, undoLabel, webView).run()
        }
    }
}
