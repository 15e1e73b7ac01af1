package unnamed

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

// Rectangle outline widened by HorizontalClipOutset on the left and right edges.
object ClipRectOutline : OutlineFactory {
    /**
     * Example: width 100, outset 4 gives left -4 and right 104. Top and bottom stay at 0 and the
     * height.
     */
    override fun createOutline(size: Long, layoutDirection: LayoutDirection, density: Density): Outline {
        // Computed inside the density scope. The rect extends this far past both side edges only.
        val outsetWidth = with(density) { HorizontalClipOutset.M0() }

        // size packs the width in the high 32 bits and the height in the low 32 bits
        return Outline.Rectangle(
            rect = Rect(
                left = -outsetWidth,
                top = 0f,
                right = Float.fromBits((size shr 32).toInt()) + outsetWidth,
                bottom = Float.fromBits((size and 0xffffffffL).toInt()),
            )
        )
    }
}
