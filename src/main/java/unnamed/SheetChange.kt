/*
 * Records spreadsheet edits as a sealed family, each tagged with its sheet index, so a when over
 * them can be exhaustive.
 */
package unnamed

import org.w3c.dom.Element

sealed interface SheetChange {
    val sheet: Int

    data class InsertRow(override val sheet: Int, val at: Int) : SheetChange

    data class DeleteRow(
        override val sheet: Int,
        val at: Int,
        val cells: List<Cell?>,
        val origin: Element?
    ) : SheetChange

    data class InsertColumn(override val sheet: Int, val at: Int) : SheetChange

    data class DeleteColumn(
        override val sheet: Int,
        val at: Int,
        val cells: List<Cell?>
    ) : SheetChange

    /**
     * Holds the cell at row r and column c both before and after the edit; either may be null.
     */
    data class SetCell(
        override val sheet: Int,
        val r: Int,
        val c: Int,
        val before: Cell?,
        val after: Cell?
    ) : SheetChange
}
