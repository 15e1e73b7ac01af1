package unnamed

/** One cell of a [Notebook]. */
sealed interface NotebookCell {
    data class CodeCellData(
        val source: String,
        val executionCount: Int?,
        val outputs: List<OutputItem>,
        val sourceTruncated: Boolean,
    ) : NotebookCell

    data class MarkdownCellData(val blocks: List<Block>) : NotebookCell

    data class RawCellData(val text: String, val truncated: Boolean) : NotebookCell
}
