package unnamed

/** A run of text in a paragraph of [DocxBlock.Paragraph], with its formatting. */
data class TextRun(
    val text: String,
    val bold: Boolean,
    val italic: Boolean,
    val underline: Boolean,
    val fontSize: Float,
) {
    /** A slide run (PptxSlideReader): its size in points and whether it is bold. */
    constructor(text: String, fontSize: Float, bold: Boolean) : this(text, bold, false, false, fontSize)
}
