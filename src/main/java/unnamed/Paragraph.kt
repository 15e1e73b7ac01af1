package unnamed

/** A paragraph of a slide's text box: its runs and its DrawingML alignment ("l", "ctr", "r", "just"). */
data class Paragraph(
    val runs: List<TextRun>,
    val align: String,
) {
    val text: String get() = runs.joinToString("") { it.text }
}
