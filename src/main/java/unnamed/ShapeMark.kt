package unnamed

import androidx.compose.ui.geometry.Offset

/**
 * Single shape-annotation mark drawn from [start] to [end].
 */
data class ShapeMark(
    val kind: MarkupKind,
    val start: Offset,
    val end: Offset,
    val color: Int,
    val widthFraction: Float
) : MarkupShape
