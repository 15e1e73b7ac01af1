package unnamed

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

private val pillOuterCorner = 28.dp
private val pillInnerCorner = 6.dp

/**
 * The shape of card [index] in a group of [count] cards: the group as a whole reads as one pill,
 * its first card rounded fully at the top, its last fully at the bottom, a lone card all round.
 */
fun pillShape(index: Int, count: Int): Shape {
    val top = if (index <= 0) pillOuterCorner else pillInnerCorner
    val bottom = if (index >= count - 1) pillOuterCorner else pillInnerCorner
    return RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom)
}
