/*
 * Places a popup rectangle against an anchor on each axis separately, clamping when the anchor is
 * larger and otherwise using the alignment's offset.
 */
package unnamed

import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toIntSize

internal fun computePopupPosition(anchor: Rect, popup: Rect, alignment: Alignment, layoutDirection: LayoutDirection): Offset {
    // Computed only if a branch needs it; NONE mode skips locking since the value never leaves
    // this call.
    val position = lazy(LazyThreadSafetyMode.NONE) {
        alignment.align(anchor.size.toIntSize(), popup.size.toIntSize(), layoutDirection)
    }

    val left =
        if (anchor.width > popup.width) {
            // Because the anchor is wider, the range is non-empty; e.g. popup 10..50, anchor
            // 0..100 clamps 0 into [-50, 10], giving 0.
            anchor.left.coerceIn(popup.right - (anchor.right - anchor.left), popup.left)
        } else {
            popup.left + position.value.x
        }

    val y =
        if (anchor.height > popup.height) {
            anchor.top.coerceIn(popup.bottom - (anchor.bottom - anchor.top), popup.top)
        } else {
            popup.top + position.value.y
        }

    return Offset(left, y)
}
