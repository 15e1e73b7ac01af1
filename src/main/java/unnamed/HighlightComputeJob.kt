/*
 * Produces the syntax-highlighted AnnotatedString for one text by handing the stored text,
 * language, style, colors and font flags to createHighlightedText. The search query comes from
 * shared state and is read only when the job is invoked, so it reflects the value at that moment.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString

class HighlightComputeJob(
    private val text: String,
    private val codeLang: CodeLang,
    private val style: NotebookTextStyle,
    private val textColor: Long,
    private val fontFlags: Int,
    private val backgroundColor: Long,
    private val selectedMatch: MutableState<String>,
    private val matchStarts: List<Int>
) {

    suspend operator fun invoke(): AnnotatedString {
        // The current query is only highlighted while there are matches.
        val query = selectedMatch.value
        val selectedText = if (matchStarts.isEmpty()) null else query
        return createHighlightedText(
            text = text,
            codeLang = codeLang,
            style = style,
            selectedMatch = selectedText,
            textColor = textColor,
            fontFlags = fontFlags,
            backgroundColor = backgroundColor
        )
    }
}
