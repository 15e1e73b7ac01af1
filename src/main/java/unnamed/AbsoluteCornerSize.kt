/*
 * Defines a corner size fixed in dp: toPx converts size through density and ignores shapeSize, so
 * the corner radius stays the same however large the shape is.
 */
package unnamed

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.unit.Dp

class AbsoluteCornerSize(@JvmField val size: Float) : CornerSize {
    override fun toPx(shapeSize: Long, density: Density): Float {
        return density.toPx(size)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AbsoluteCornerSize) return false

        if (!Dp.areEqual(size, other.size)) return false

        return true
    }

    /**
     * Hashes with Dp.hash so that two instances equal under Dp.areEqual also share a hash code.
     */
    override fun hashCode(): Int {
        return Dp.hash(size)
    }

    override fun toString(): String {
        return "CornerSize(size = $size.dp)"
    }
}
