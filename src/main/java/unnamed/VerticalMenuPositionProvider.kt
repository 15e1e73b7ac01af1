/*
 * Computes the vertical position of a menu by lining up a point on the anchor with a point on the
 * menu, then adding a fixed pixel offset. equals and hashCode compare all three constructor
 * values, so two providers with the same alignments and offset are interchangeable.
 */
package unnamed

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntRect

/**
 * Places a menu vertically by aligning it against its anchor, shifted by [offset].
 */
class VerticalMenuPositionProvider(
    val menuAlignment: Alignment.Vertical,
    val anchorAlignment: Alignment.Vertical,
    val offset: Int,
) : o0c.b {
    override fun a(
        anchorBounds: IntRect,
        windowSize: Long,
        menuHeight: Int,
    ): Int {
        // align(0, space) gives the position of a zero-size item inside space, so this is the
        // aligned point's distance from the anchor top: Top gives 0 and Bottom gives the full
        // height.
        val anchorTop = anchorAlignment.align(0, anchorBounds.height)
        val menuTop = -menuAlignment.align(0, menuHeight)
        // For example, an anchor at top 100 with height 40, Bottom anchor alignment, Top menu
        // alignment and offset 8 gives 100 + 40 - 0 + 8 = 148, with no clamping to the window.
        return anchorBounds.top + anchorTop + menuTop + offset
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VerticalMenuPositionProvider) return false

        if (menuAlignment != other.menuAlignment) return false
        if (anchorAlignment != other.anchorAlignment) return false
        if (offset != other.offset) return false

        return true
    }

    override fun hashCode(): Int {
        var result = menuAlignment.hashCode()
        result = 31 * result + anchorAlignment.hashCode()
        result = 31 * result + offset.hashCode()
        return result
    }

    override fun toString(): String =
        "Vertical(" +
            "menuAlignment=$menuAlignment, " +
            "anchorAlignment=$anchorAlignment, " +
            "offset=$offset)"
}
