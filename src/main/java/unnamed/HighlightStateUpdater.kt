/*
 * Runs the highlight computation off the main thread and publishes the result into a Compose
 * state. Each invocation forwards its constructor values unchanged to a new HighlightComputeJob.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HighlightStateUpdater(
    private val text: String,
    private val codeLang: CodeLang,
    private val style: NotebookTextStyle,
    private val textColor: Long,
    private val fontFlags: Int,
    private val backgroundColor: Long,
    private val selectedMatch: MutableState<String>,
    private val matchStarts: List<Int>
) {

    suspend operator fun invoke(state: MutableState<AnnotatedString>) {
        // The job runs on Dispatchers.Default, and the assignment to state happens only after
        // withContext returns, back on the caller's dispatcher.
        state.value = withContext(Dispatchers.Default) {
            HighlightComputeJob(
                text = text,
                codeLang = codeLang,
                style = style,
                textColor = textColor,
                fontFlags = fontFlags,
                backgroundColor = backgroundColor,
                selectedMatch = selectedMatch,
                matchStarts = matchStarts,
            ).invoke()
        }
    }
}
