/*
 * Holds two colors and a Shape as one value, with equality and hashing defined over all three
 * fields.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * Two colors together with a [Shape].
 *
 * @property color The color.
 * @property shape [Shape].
 */
class ColorShape(val color: Color, val size: Color, val shape: Shape) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ColorShape) return false
        if (color != other.color) return false
        if (size != other.size) return false
        if (shape != other.shape) return false
        return true
    }

    /**
     * Combines the hashes with the usual 31 multiplier over the same fields that equals compares,
     * so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = color.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + shape.hashCode()
        return result
    }
}
