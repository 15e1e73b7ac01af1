package unnamed

private val ansiEscape = Regex("\u001B\\[[0-?]*[ -/]*[@-~]")
private val htmlTag = Regex("<[^>]*>")
private val htmlBreak = Regex("(?i)<br\\s*/?>|</p>|</div>|</tr>|</li>")

/**
 * Output text as a terminal would show it: colour escapes dropped, and a carriage return starting
 * its line over. Null when nothing visible is left.
 */
internal fun cleanPlain(text: String): String? {
    val lines = text.replace(ansiEscape, "").replace("\r\n", "\n").split('\n').map { it.substringAfterLast('\r') }
    return lines.joinToString("\n").trimEnd().takeIf { it.isNotBlank() }
}

/** The text of an HTML output: tags dropped, line-ending tags kept as newlines, common entities decoded. */
internal fun cleanHtml(html: String): String? {
    val text = html.replace(htmlBreak, "\n").replace(htmlTag, "")
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
    return text.lines().map { it.trimEnd() }.joinToString("\n").replace(Regex("\n{3,}"), "\n\n").trim()
        .takeIf { it.isNotEmpty() }
}
