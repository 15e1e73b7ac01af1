/*
 * Insets that return four fixed values whatever the density or layout direction. Equality and
 * hashing cover all four sides.
 */
package unnamed

import androidx.compose.ui.unit.LayoutDirection
import androidx.core.graphics.Insets

/**
 * Insets with a fixed value on each side.
 */
class FixedInsets(
    private val leftVal: Int,
    private val topVal: Int,
    private val rightVal: Int,
    private val bottomVal: Int,
) : Insets {
    override fun calculateTop(density: Density): Int {
        return topVal
    }

    override fun calculateRight(density: Density, layoutDirection: LayoutDirection): Int {
        return rightVal
    }

    override fun calculateBottom(density: Density): Int {
        return bottomVal
    }

    /**
     * layoutDirection is ignored, so in right-to-left layouts leftVal still applies to the left
     * side and is not swapped with rightVal.
     */
    override fun calculateLeft(density: Density, layoutDirection: LayoutDirection): Int {
        return leftVal
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FixedInsets) return false

        return leftVal == other.leftVal &&
            topVal == other.topVal &&
            rightVal == other.rightVal &&
            bottomVal == other.bottomVal
    }

    /**
     * Folds the sides with multiplier 31; for example, (1,2,3,4) gives ((1·31+2)·31+3)·31+4 =
     * 31810.
     */
    override fun hashCode(): Int {
        var result = leftVal
        result = 31 * result + topVal
        result = 31 * result + rightVal
        result = 31 * result + bottomVal
        return result
    }

    override fun toString(): String {
        return "Insets(left=$leftVal, top=$topVal, right=$rightVal, bottom=$bottomVal)"
    }
}
