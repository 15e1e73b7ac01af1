/*
 * Adds layout direction, and a look-ahead flag that is false unless overridden, to Density.
 */
package unnamed

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

interface DensityWithLayoutDirection : Density {
    fun isLookingAhead(): Boolean = false

    val layoutDirection: LayoutDirection
}
