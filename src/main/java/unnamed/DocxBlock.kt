/*
 * Defines a closed set of block kinds: paragraphs of text runs with alignment and heading level,
 * table rows of cells, and pictures.
 */
package unnamed

sealed interface DocxBlock {

    data class Paragraph(
        val runs: List<TextRun>,
        val align: String,
        val headingLevel: Int,
    ) : DocxBlock

    data class TableRow(
        val cells: List<String>,
        val isHeader: Boolean,
    ) : DocxBlock

    data class Picture(
        val image: ByteArray
    ) : DocxBlock
}
