/*
 * Rectangle as wide as the given size, whose top and bottom each extend past the bounds by
 * ClipInflation converted to pixels.
 */
package unnamed

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.LayoutDirection

private object OutlineShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val outline = with(density) { ClipInflation.toPx() }
        return Outline.Rectangle(Rect(0f, -outline, size.width, size.height + outline))
    }
}
