package unnamed

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Defaults of the file grid's tiles. */
object GridDefaults {
    /** The cell width a tile sizes its icon for when the grid passes none. */
    fun defaultCellWidth(): Dp = 120.dp
}
