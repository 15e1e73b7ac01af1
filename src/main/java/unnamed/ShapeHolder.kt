/*
 * Keeps one shared rectangle outline factory whose outline depends only on size, ignoring layout
 * direction and density.
 */
package unnamed

import androidx.compose.ui.unit.LayoutDirection

object ShapeHolder {
    val rectangle = object : OutlineFactory {
        override fun createOutline(
            size: Long,
            layoutDirection: LayoutDirection,
            density: Density
        ): OutlineResult {
            return OutlineResult.OutlineRectangle(SizeUtils2.toRect(size))
        }

        // A fixed label, since an anonymous object would otherwise print a generated class name.
        override fun toString(): String = "RectangleShape"
    }
}
