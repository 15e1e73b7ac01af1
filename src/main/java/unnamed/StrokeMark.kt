package unnamed

import androidx.compose.ui.geometry.Offset

/** A freehand stroke; [width] is a fraction of the image's width. */
data class StrokeMark(
    val points: List<Offset>,
    val color: Int,
    val width: Float,
    val highlighter: Boolean,
) : MarkupShape
