package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Contains the default values used by [Badge]
 *
 */
object BadgeDefaults {
    /** Default color of a [Badge]. */
    val containerColor: Color @Composable get() = BadgeTokens.ContainerColor.asLegacyColor()
}
