package unnamed

sealed interface Block2 {

    data class Paragraph(
        val runs: List<TextRun>,
        val align: String,
        val headingLevel: Int,
    ) : Block2

    data class TableRow(
        val cells: List<String>,
        val isHeader: Boolean,
    ) : Block2

    /**
     * Data class equality compares this ByteArray by reference, not by its contents.
     */
    data class Picture(
        val image: ByteArray
    ) : Block2
}
