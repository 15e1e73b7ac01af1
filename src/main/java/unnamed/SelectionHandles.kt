/*
 * Holds the selection handle size and semantics key, moves a packed position up by one, and works
 * out a handle's side from the text direction and whether the handles cross.
 */
package unnamed

import androidx.compose.foundation.text.selection.SelectionHandleInfo
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Dp

internal object SelectionHandles {
    val HandleWidth = Dp(25.0f)
    val HandleHeight = Dp(25.0f)
    val HandleInfoKey = SemanticsKey<SelectionHandleInfo>("SelectionHandleInfo")

    // The position packs x as float bits in the high word and y in the low word.
    fun adjustPositionUpward(position: Long): Long {
        val x = Float.fromBits((position shr 32).toInt())
        val y = Float.fromBits((position and 0xFFFFFFFFL).toInt()) - 1.0f
        // The low word is masked so that a negative y's sign-extended bits cannot overwrite x.
        return ImageFilterState.of(
            (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)
        )
    }

    fun isLeftHandleSide(
        isStartHandle: Boolean,
        direction: TextDirection,
        areHandlesCrossed: Boolean
    ): Boolean {
        val startAtLeft = isLeftAligned(direction, areHandlesCrossed)
        return if (isStartHandle) startAtLeft else !startAtLeft
    }

    /**
     * Example: RTL text with uncrossed handles gives false here, so isLeftHandleSide puts the end
     * handle on the left.
     */
    fun isLeftAligned(
        direction: TextDirection,
        areHandlesCrossed: Boolean
    ): Boolean = (direction == TextDirection.Ltr && !areHandlesCrossed) ||
            (direction == TextDirection.Rtl && areHandlesCrossed)
}
