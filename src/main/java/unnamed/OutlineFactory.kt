/*
 * Declares one method turning size, layout direction and density into an Outline.
 */
package unnamed

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.unit.LayoutDirection

interface OutlineFactory {
    fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline
}
