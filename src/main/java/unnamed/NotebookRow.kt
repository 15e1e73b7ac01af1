package unnamed

/** One row of the notebook viewer's list. */
internal sealed class NotebookRow {
    /** The notebook's title (null when it has none) and how many cells it has. */
    data class Header(val title: String?, val cellCount: Int) : NotebookRow()
    /** One block of a Markdown cell; [first] for the cell's first block. */
    data class Markdown(val block: Block, val first: Boolean) : NotebookRow()
    data class Code(val cell: NotebookCell.CodeCellData) : NotebookRow()
    data class Output(val output: OutputItem) : NotebookRow()
    data class Raw(val cell: NotebookCell.RawCellData) : NotebookRow()
    /** The notice that the notebook was cut short. */
    object Footer : NotebookRow()
}
