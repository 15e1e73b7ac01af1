/*
 * Text foreground style drawn with a brush: brush returns value and color is always Unspecified.
 */
package unnamed

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextForegroundStyle

class BrushStyle(
    val value: noh,
    override val alpha: Float,
) : TextForegroundStyle {
    override val color: Color
        get() = Color.Unspecified
    override val brush: Brush?
        get() = value

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BrushStyle) return false
        if (value != other.value) return false
        // Float compareTo treats NaN as equal to NaN and -0.0 as unequal to 0.0, matching the
        // floatToIntBits-based hashCode below.
        if (alpha.compareTo(other.alpha) != 0) return false
        return true
    }

    override fun hashCode(): Int {
        var result = value.hashCode()
        result = 31 * result + alpha.hashCode()
        return result
    }

    override fun toString(): String = "BrushStyle(value=$value, alpha=$alpha)"
}
