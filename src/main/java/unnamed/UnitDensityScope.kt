/*
 * Fixed density scope with density 1, font scale 1, left-to-right layout and unspecified size.
 */
package unnamed

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

object UnitDensityScope : DensityScope {
    override val unspecifiedSize = Size.Unspecified
    override val layoutDirection: LayoutDirection = LayoutDirection.Ltr
    override val density = Density(1f, 1f)
}
