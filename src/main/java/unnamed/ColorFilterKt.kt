/*
 * Builds Android ColorFilter objects from color matrices or blend modes and reads a matrix back
 * out of a filter. createBlendModeColorFilter uses BlendModeHelper on API 29 (Q) and later. On
 * older versions it falls back to a PorterDuffColorFilter built from an ARGB int and a mapped
 * Porter-Duff mode.
 */
package unnamed

import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuffColorFilter
import android.os.Build

fun createColorMatrixColorFilter(colorMatrix: FloatArray): ColorFilter =
    ColorMatrixColorFilter(colorMatrix)

fun getColorMatrix(filter: ColorFilter): FloatArray? {
    if (isColorMatrixSupported() && filter is ColorMatrixColorFilter) {
        return ColorMatrixHelper.getColorMatrix(filter)
    } else {
        // Filters that are not ColorMatrixColorFilter land here. If Check.fail returns, the
        // function returns null.
        Check.fail(
            "Unable to obtain ColorMatrix from Android ColorMatrixColorFilter. " +
                    "This method was invoked on an unsupported Android version"
        )
    }
    return null
}

actual fun createBlendModeColorFilter(color: Long, blendMode: Int): ColorFilter? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        BlendModeHelper.create(color, blendMode)
    } else {
        PorterDuffColorFilter(
            ColorHelper.toArgb(color),
            BlendModes.toPorterDuffMode(blendMode)
        )
    }

inline fun isColorMatrixSupported(): Boolean = true
internal fun OutlineShape.toColorFilter(): ColorFilter? {
    return  colorFilter()
}
