/*
 * Builds a Compose Density from the context's display density and font scale, with a font scaler
 * chosen for that same scale.
 */
package unnamed

import android.content.Context
import androidx.compose.ui.unit.Density

class DensityFactory private constructor() {
    companion object {
        @JvmStatic
        fun createDensity(context: Context): Density {
            val scale: Float = context.resources.configuration.fontScale
            val density: Float = context.resources.displayMetrics.density
            // Falls back to linear scaling when no converter exists for this scale.
            val nonLinearFontScaleFactory: FontScaler = FontScalerFactory.lookup(scale) ?: LinearFontScaler(scale)
            // The font scale is passed both as the raw number and through the chosen scaler.
            return ScaledDensity(density, scale, nonLinearFontScaleFactory)
        }
    }
}
