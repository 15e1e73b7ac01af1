/*
 * Builds Insets values without computing anything itself. Each function returns a new wrapper
 * object: fixed values, the sum of two insets, insets with masked sides consumed, one insets minus
 * another, or a PaddingValues view that converts through a Density.
 */
package unnamed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Density
import androidx.core.graphics.Insets

/**
 * EMPTY is a shared zero inset, the same value createInsets gives when called with all defaults.
 */
val EMPTY = FixedInsets(0, 0, 0, 0)

fun createInsets(
    left: Int = 0,
    top: Int = 0,
    right: Int = 0,
    bottom: Int = 0,
): Insets {
    return FixedInsets(
        left = left,
        top = top,
        right = right,
        bottom = bottom,
    )
}

fun Insets.withDensity(
    density: Density,
): PaddingValues {
    return InsetsPaddingValues(
        insets = this,
        density = density,
    )
}

operator fun Insets.plus(
    insets: Insets,
): Insets {
    return PlusInsets(
        left = this,
        right = insets,
    )
}

/**
 * sides is passed through unchanged as the mask that decides which sides are consumed.
 */
fun Insets.consumeSides(
    sides: Int,
): Insets {
    return ExcludeInsets(
        insets = this,
        mask = sides,
    )
}

fun Insets.exclude(
    insets: Insets,
): Insets {
    return ExcludedInsets(
        left = this,
        right = insets,
    )
}
