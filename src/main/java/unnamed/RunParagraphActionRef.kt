package unnamed

import android.webkit.WebView
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps runParagraphAction as a plain (ParagraphAction) -> Unit callback; every call forwards the
 * same captured values together with the given action.
 */
class RunParagraphActionRef(
    private val state: State<Boolean>,
    private val replaceOpen: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
    private val script: String,
    private val message: String,
    private val undoLabel: String,
) : (ParagraphAction) -> Unit {
    fun run(action: ParagraphAction) = runParagraphAction(
        state, replaceOpen, webView, scope, snackbarHost, script, message, undoLabel, action
    )

    override fun invoke(action: ParagraphAction) = run(action)
}
