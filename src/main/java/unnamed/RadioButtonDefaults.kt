package unnamed

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButtonColors

import androidx.compose.runtime.Composable

/**
 * Disabled colors are the token colors at 38% alpha, while enabled colors use the tokens as they
 * are.
 */
internal object RadioButtonDefaults {
    /**
     * Creates a [RadioButtonColors] with different colors for the parts of the
     * radio button depending on its state and applies [MaterialTheme.colorScheme] colors.
     */
    @Composable
    fun colors(): RadioButtonColors =
        MaterialTheme.colorScheme.defaultRadioButtonColors()

    // Cached on the color scheme after the first call
    internal fun ColorScheme.defaultRadioButtonColors(): RadioButtonColors =
        t()
            ?: RadioButtonColorTokens.let { tokens ->
                RadioButtonColors(
                    fromToken(tokens.selectedColor),
                    fromToken(tokens.unselectedColor),
                    fromToken(tokens.disabledSelectedColor)
                        .copy(alpha = 0.38f),
                    fromToken(tokens.disabledUnselectedColor)
                        .copy(alpha = 0.38f),
                ).also {
                    M0(it)
                }
            }
}
