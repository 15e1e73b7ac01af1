/*
 * Renders inline Markdown as a styled AnnotatedString in one left-to-right scan, with
 * rememberInlineMarkdown caching the result for each text. Bold and italic spans recurse on their
 * inner text, while code and math spans are appended without further parsing.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/** [text] with its inline Markdown applied: **bold**, *italic*, `code` and $math$. */
@Composable
fun rememberInlineMarkdown(text: String): AnnotatedString = remember(text) { inlineMarkdown(text) }

internal fun inlineMarkdown(text: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    while (i < text.length) {
        val ch = text[i]
        // A backslash makes the next character literal, so \* prints a star. A lone backslash at
        // the very end falls through and is kept as it is.
        if (ch == '\\' && i + 1 < text.length) {
            append(text[i + 1]); i += 2; continue
        }
        if (ch == '`') {
            // Without a closing backtick, the backtick is appended as a plain character.
            val end = text.indexOf('`', i + 1)
            if (end > i) {
                withStyle(SpanStyle(fontFamily = CodeFontFamily)) { append(text, i + 1, end) }
                i = end + 1; continue
            }
        }
        if (ch == '$') {
            val end = findInlineMathEnd(text, i)
            if (end != null) {
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(normalizeLatex(text.substring(i + 1, end))) }
                i = end + 1; continue
            }
        }
        // Doubled markers are tried before single ones. An empty pair such as **** is not made
        // bold, because end must be greater than i + 2.
        if ((ch == '*' || ch == '_') && text.startsWith("$ch$ch", i)) {
            val end = text.indexOf("$ch$ch", i + 2)
            if (end > i + 2) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inlineMarkdown(text.substring(i + 2, end))) }
                i = end + 2; continue
            }
        }
        if (ch == '*' || ch == '_') {
            val end = text.indexOf(ch, i + 1)
            // This rejects an empty pair, so a bare ** that failed the bold check is output as two
            // plain stars.
            if (end > i + 1) {
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(inlineMarkdown(text.substring(i + 1, end))) }
                i = end + 1; continue
            }
        }
        append(ch)
        i++
    }
}
