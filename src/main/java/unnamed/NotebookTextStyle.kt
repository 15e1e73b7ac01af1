package unnamed

import androidx.compose.ui.graphics.Color

/** The colours [LanguageHighlighter] gives each kind of token. */
data class NotebookTextStyle(
    val keyword: Color,
    val string: Color,
    val comment: Color,
    val number: Color,
    val annotation: Color,
)
