package unnamed

/**
 * One piece of an edited paragraph as [DocxEditor.parseEdits] reads it from the editor: a run of
 * text, or a [LineBreak].
 */
sealed interface Piece {
    /**
     * Text with its bold, italic and underline toggles. [index] is the position of the original
     * w:r whose properties the text keeps, or -1 when it has none.
     */
    data class TextRun(
        val text: String,
        val bold: Boolean,
        val italic: Boolean,
        val underline: Boolean,
        val index: Int,
    ) : Piece
}
