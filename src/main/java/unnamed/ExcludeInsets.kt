/*
 * Wraps another Insets and passes through only the edges allowed by a WindowInsetsSides value,
 * returning 0 for the rest. Each getter checks sides against a member of WindowInsetsSides and
 * delegates to the wrapped insets only when that check succeeds. The right and bottom getters
 * choose which member to check from the layout direction.
 */
package unnamed

import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.graphics.Insets

internal class ExcludeInsets(private val wrapped: Insets, private val sides: WindowInsetsSides) : Insets {
    override fun getLeft(density: Density): Int =
        if (WindowInsetsSides.l(sides, WindowInsetsSides.h)) {
            wrapped.getLeft(density)
        } else {
            0
        }

    /**
     * The member checked differs between Ltr and other directions, so the same sides value can
     * expose the right edge in one direction and hide it in the other.
     */
    override fun getRight(density: Density, layoutDirection: LayoutDirection): Int =
        if (WindowInsetsSides.l(
                sides,
                if (layoutDirection == LayoutDirection.Ltr) {
                    WindowInsetsSides.c
                } else {
                    WindowInsetsSides.d
                },
            )
        ) {
            wrapped.getRight(density, layoutDirection)
        } else {
            0
        }

    override fun getTop(density: Density): Int =
        if (WindowInsetsSides.l(sides, WindowInsetsSides.e)) {
            wrapped.getTop(density)
        } else {
            0
        }

    override fun getBottom(density: Density, layoutDirection: LayoutDirection): Int =
        if (WindowInsetsSides.l(
                sides,
                if (layoutDirection == LayoutDirection.Ltr) {
                    WindowInsetsSides.a
                } else {
                    WindowInsetsSides.b
                },
            )
        ) {
            wrapped.getBottom(density, layoutDirection)
        } else {
            0
        }

    override fun equals(other: Any?): Boolean =
        if (this === other) {
            true
        } else if (other !is ExcludeInsets) {
            false
        } else {
            // Both equality and hashCode take the wrapped insets together with sides into account.
            wrapped == other.wrapped && WindowInsetsSides.k(sides, other.sides)
        }

    override fun hashCode(): Int = 31 * wrapped.hashCode() + WindowInsetsSides.m(sides)

    override fun toString(): String = "($wrapped only ${WindowInsetsSides.o(sides)})"
}
