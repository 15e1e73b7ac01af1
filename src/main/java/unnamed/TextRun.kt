package unnamed

/** A run of text in a paragraph of [Block2.Paragraph], with its formatting. */
data class TextRun(
    val text: String,
    val bold: Boolean,
    val italic: Boolean,
    val underline: Boolean,
    val fontSize: Float,
)
