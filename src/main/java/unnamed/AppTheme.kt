package unnamed

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * The app theme's values as the screens read them: the Material colour scheme, type scale and
 * shapes of the current FyloTheme, plus a few roles of its own.
 */
object AppTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme

    val typography: Typography
        @Composable @ReadOnlyComposable get() = MaterialTheme.typography

    val shapes: Shapes
        @Composable @ReadOnlyComposable get() = MaterialTheme.shapes

    val colors: Colors
        @Composable @ReadOnlyComposable get() {
            val scheme = MaterialTheme.colorScheme
            return Colors(
                iconBackground = scheme.secondaryContainer,
                iconTint = scheme.onSecondaryContainer,
                secondaryText = scheme.onSurfaceVariant,
            )
        }

    class Colors(
        val iconBackground: Color,
        val iconTint: Color,
        val secondaryText: Color,
    )
}
