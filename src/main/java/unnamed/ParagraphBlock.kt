package unnamed

/**
 * One edited paragraph of a DOCX save ([DocxEditor.parseEdits]): the paragraph with document-order
 * index [ordinal] is replaced by [paragraphs] (one list of pieces per paragraph written, so an
 * edit can split it), takes paragraph style [style] ("normal", "title", "h1".."h3") and list
 * [list] ("bullet", "number", "none") when they are not null, or goes away when [delete] is set.
 */
data class ParagraphBlock(
    val ordinal: Int,
    val paragraphs: List<List<Piece>>,
    val style: String?,
    val list: String?,
    val delete: Boolean,
)
