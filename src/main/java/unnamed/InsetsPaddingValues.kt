/*
 * Adapts androidx Insets into Compose PaddingValues for a given Density. Each side passes to
 * density.H1 a value that the insets give for that side, and the left and right sides also take
 * the layout direction. Equality, hash code and text all cover both insets and density, so two
 * instances are equal only when both match.
 */
package unnamed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.graphics.Insets

internal class InsetsPaddingValues(
    val insets: Insets,
    val density: Density,
) : PaddingValues {

    override fun calculateTopPadding() = density.H1(insets.a(density))

    override fun calculateLeftPadding(layoutDirection: LayoutDirection) = density.H1(insets.d(density, layoutDirection))

    override fun calculateRightPadding(layoutDirection: LayoutDirection) = density.H1(insets.b(density, layoutDirection))

    override fun calculateBottomPadding() = density.H1(insets.c(density))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InsetsPaddingValues) return false

        if (insets != other.insets) return false

        return density == other.density
    }

    override fun hashCode(): Int {
        var result = insets.hashCode()
        result = 31 * result + density.hashCode()
        return result
    }

    override fun toString(): String {
        return "InsetsPaddingValues(insets=$insets, density=$density)"
    }
}
