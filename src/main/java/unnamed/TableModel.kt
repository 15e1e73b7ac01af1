/*
 * Holds an editable grid of optional cells with one origin Element per row and a colCount that may
 * exceed the length of any row. Every method that changes rows updates rows and rowOrigins
 * together so they stay the same length. insertColumn, insertEmptyRow, removeRowWithOrigin and
 * removeColumn append a TableChange record. insertRow, insertColumnWithCells, deleteColumn and
 * deleteRow instead pop the latest record. Every mutation sets dirty.
 */
package unnamed

import org.w3c.dom.Element

class TableModel(
    val name: String,
    val partPath: String?,
    val rows: MutableList<MutableList<Cell?>>,
    val rowOrigins: MutableList<Element?>,
    var colCount: Int,
    val readOnlyReason: String? = null,
) {
    var dirty = false
    val changes = arrayListOf<TableChange>()

    val rowCount: Int
        get() = rows.size

    fun getCell(row: Int, column: Int): Cell? = rows.getOrNull(row)?.getOrNull(column)

    fun setCell(row: Int, column: Int, value: Cell?) {
        // Pads with empty rows and null origins as needed, so writing to row 5 of a 2-row table
        // creates rows 2 through 5.
        while (rows.size <= row) {
            rows.add(mutableListOf())
            rowOrigins.add(null)
        }
        val r = rows[row]
        while (r.size <= column) r.add(null)
        r[column] = value
        // colCount only grows here; for example, setCell(0, 4) with colCount 3 raises it to 5.
        if (column + 1 > colCount) colCount = column + 1
        dirty = true
    }

    fun insertColumn(at: Int) {
        // Rows shorter than at are left unchanged, so rows can stay ragged.
        for (r in rows) if (at <= r.size) r.add(at, null)
        colCount += 1
        changes.add(TableChange(isRow = false, at = at, isAdd = true)); dirty = true
    }

    fun insertEmptyRow(at: Int) {
        val idx = at.coerceIn(0, rows.size)
        rows.add(idx, mutableListOf())
        rowOrigins.add(idx, null)
        changes.add(TableChange(isRow = true, at = idx, isAdd = true)); dirty = true
    }

    fun insertRow(at: Int, cells: MutableList<Cell?>, origin: Element?) {
        rows.add(at.coerceIn(0, rows.size), cells)
        rowOrigins.add(at.coerceIn(0, rowOrigins.size), origin)
        // Drops the latest change record, so a removeRowWithOrigin followed by this call leaves
        // changes as it was.
        removeLastChange()
    }

    fun insertColumnWithCells(at: Int, cells: List<Cell?>) {
        // A table whose only column was removed keeps colCount at 1 with every row empty.
        val grow = colCount > 1 || rows.any { it.isNotEmpty() }
        rows.forEachIndexed { ri, r ->
            val cell = cells.getOrNull(ri)
            while (r.size < at) r.add(null)
            r.add(at, cell)
        }
        // With colCount 1 and all rows empty, inserting at 0 keeps colCount at 1. With colCount 3
        // it becomes 4, unless a padded row is longer.
        colCount = maxOf(if (grow) colCount + 1 else colCount, rows.maxOfOrNull { it.size } ?: 0)
        removeLastChange()
    }

    fun deleteColumn(at: Int) {
        for (r in rows) if (at < r.size) r.removeAt(at)
        // Never drops below 1, which is why insertColumnWithCells checks for an emptied table.
        colCount = (colCount - 1).coerceAtLeast(1)
        removeLastChange()
    }

    fun deleteRow(at: Int) {
        if (at in rows.indices) {
            rows.removeAt(at)
            rowOrigins.removeAt(at)
        }
        removeLastChange()
    }

    // Drops the most recently recorded change (if any) and marks the table dirty.
    fun removeLastChange() {
        if (changes.isNotEmpty()) changes.removeAt(changes.lastIndex)
        dirty = true
    }

    fun removeRowWithOrigin(at: Int): Pair<MutableList<Cell?>, Element?>? {
        if (at !in rows.indices) return null
        val r = rows.removeAt(at); val o = rowOrigins.removeAt(at)
        changes.add(TableChange(isRow = true, at = at, isAdd = false)); dirty = true
        return r to o
    }

    fun removeColumn(at: Int): List<Cell?> {
        val out = ArrayList<Cell?>(rows.size)
        // Rows too short to reach at contribute null, so list index i still matches row i.
        for (r in rows) out.add(if (at < r.size) r.removeAt(at) else null)
        colCount = (colCount - 1).coerceAtLeast(1)
        changes.add(TableChange(isRow = false, at = at, isAdd = false)); dirty = true
        return out
    }
}
