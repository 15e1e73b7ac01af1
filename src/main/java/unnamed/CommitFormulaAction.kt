/*
 * Packages the sheet-editing state needed to commit a formula into an object that can be used
 * wherever a () -> Unit is expected. Both commit() and invoke() forward all eight captured values,
 * in constructor order, to commitFormula.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class CommitFormulaAction(
    private val table: SheetState,
    private val selectedCell: MutableState<Pair<Int, Int>?>,
    private val editText: MutableState<String>,
    private val activeRow: MutableIntState,
    private val undoStack: SnapshotStateList<SheetChange>,
    private val redoStack: SnapshotStateList<SheetChange>,
    private val workbookData: LoadedSheets,
    private val sheetIndex: MutableIntState,
) : () -> Unit {

    fun commit() = commitFormula(
        table,
        selectedCell,
        editText,
        activeRow,
        undoStack,
        redoStack,
        workbookData,
        sheetIndex,
    )

    override fun invoke() = commit()
}
