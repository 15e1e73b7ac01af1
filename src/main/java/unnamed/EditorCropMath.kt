package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

/** The smallest crop side, as a fraction of the image. */
private const val MIN_CROP = 0.05f

/** Sets the editor's state live (during a drag), without committing it. */
fun setImageState(editorState: MutableState<ImageEditorState>, state: ImageEditorState) {
    editorState.value = state
}

/** The crop [rect] moved by (dx, dy), kept inside the image. */
fun moveStart(rect: Rect, dx: Float, dy: Float): Rect {
    val x = dx.coerceIn(-rect.left, 1f - rect.right)
    val y = dy.coerceIn(-rect.top, 1f - rect.bottom)
    return rect.translate(x, y)
}

/** The crop [rect] with the corner (1-4: top-left, top-right, bottom-left, bottom-right) or edge (6-9: left, right, top, bottom) [handle] moved. */
fun moveHandle(rect: Rect, handle: Int, dx: Float, dy: Float): Rect {
    var left = rect.left
    var top = rect.top
    var right = rect.right
    var bottom = rect.bottom
    if (handle == 1 || handle == 3 || handle == 6) left = (left + dx).coerceIn(0f, right - MIN_CROP)
    if (handle == 2 || handle == 4 || handle == 7) right = (right + dx).coerceIn(left + MIN_CROP, 1f)
    if (handle == 1 || handle == 2 || handle == 8) top = (top + dy).coerceIn(0f, bottom - MIN_CROP)
    if (handle == 3 || handle == 4 || handle == 9) bottom = (bottom + dy).coerceIn(top + MIN_CROP, 1f)
    return Rect(left, top, right, bottom)
}

/**
 * The crop [rect] with corner [handle] moved while width / height stays [ratio] (in normalized
 * units): the horizontal drag sets the width, the opposite corner stays put.
 */
fun moveHandleWithRatio(rect: Rect, handle: Int, dx: Float, dy: Float, ratio: Float): Rect {
    val growsLeft = handle == 1 || handle == 3
    val growsUp = handle == 1 || handle == 2
    val anchorX = if (growsLeft) rect.right else rect.left
    val anchorY = if (growsUp) rect.bottom else rect.top
    val maxWidth = if (growsLeft) anchorX else 1f - anchorX
    val maxHeight = if (growsUp) anchorY else 1f - anchorY
    var width = (rect.width + if (growsLeft) -dx else dx).coerceIn(MIN_CROP, maxWidth)
    var height = width / ratio
    if (height > maxHeight) {
        height = maxHeight
        width = height * ratio
    }
    val left = if (growsLeft) anchorX - width else anchorX
    val top = if (growsUp) anchorY - height else anchorY
    return Rect(left, top, left + width, top + height)
}

/** Whether a drawn mark is worth keeping: a stroke with a point, a shape or region with some extent. */
fun isValidSelection(shape: MarkupShape): Boolean = when (shape) {
    is StrokeMark -> shape.points.isNotEmpty()
    is ShapeMark -> (shape.end - shape.start).getDistance() > 0.005f
    is MosaicRegion -> shape.bounds.width > 0.01f && shape.bounds.height > 0.01f
    is TextMark -> shape.text.isNotBlank()
}
