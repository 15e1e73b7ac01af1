/*
 * Text foreground style backed by one solid color; brush is always null, so equality and hashing
 * depend only on the color value.
 */
package unnamed

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextForegroundStyle

class ColorStyle(
    val value: Color,
) : TextForegroundStyle {
    init {
        // 16 is the packed value of an unspecified color
        if (value.value == 16UL) {
            requireLogMessage("ColorStyle value must be specified, use TextForegroundStyle.Unspecified instead.")
        }
    }

    /**
     * No separate alpha is stored, so it cannot drift from the color: a color with alpha 0.5
     * reports 0.5 here.
     */
    override val alpha: Float
        get() = color.alpha
    override val color: Color
        get() = value
    override val brush: Brush?
        get() = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ColorStyle) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = "ColorStyle(value=$value)"
}
