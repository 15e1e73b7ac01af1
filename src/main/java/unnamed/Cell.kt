package unnamed

import org.w3c.dom.Element

/**
 * One spreadsheet cell: [text] is what the grid shows, [value] what the editor edits (a formula
 * keeps its leading "="). [element] is the source `<c>` element of a loaded workbook, reused on
 * save while the cell is not [isModified].
 */
data class Cell(
    val text: String,
    val value: String = text,
    val element: Element? = null,
    val numberFormat: CellNumberFormat? = null,
    val numeric: Boolean = false,
    val isModified: Boolean = false,
)
