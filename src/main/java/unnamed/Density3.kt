/*
 * Converts between pixels and sp by the font scale, linearly unless the scale is non-linear, when
 * an available converter is used.
 */
package unnamed

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.sp

interface Density3 {

    val fontScale: Float

    fun Float.toSp(): TextUnit {
        if (!FontScaleConverters.isNonLinear(fontScale)) {
            // Example: with fontScale 2f, 24f becomes 12.sp.
            return (this / fontScale).sp
        }
        val converter = FontScaleConverters.converterFor(fontScale)
        return (converter?.convertPxToSp(this) ?: (this / fontScale)).sp
    }

    fun TextUnit.toPx(): Dp {
        // Em or Unspecified units throw IllegalStateException.
        if (type != TextUnitType.Sp) error("Only Sp can convert to Px")

        if (!FontScaleConverters.isNonLinear(fontScale)) {
            return Dp(value * fontScale)
        }
        // No converter found falls back to linear scaling.
        val converter = FontScaleConverters.converterFor(fontScale) ?: return Dp(value * fontScale)
        return Dp(converter.convertSpToPx(value))
    }
}
