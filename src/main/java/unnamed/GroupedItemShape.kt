package unnamed

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

private val outerCorner = 20.dp
private val innerCorner = 4.dp

/**
 * The shape of row [index] in a group of [count] rows: only the group's outer corners (the top of
 * the first row, the bottom of the last) are fully rounded; a lone row is rounded all round.
 */
fun groupedItemShape(index: Int, count: Int): Shape {
    val top = if (index <= 0) outerCorner else innerCorner
    val bottom = if (index >= count - 1) outerCorner else innerCorner
    return RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom)
}
