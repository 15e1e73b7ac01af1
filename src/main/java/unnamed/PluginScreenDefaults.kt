/*
 * Holds the padding and gaps of the plugin settings rows, all taken from the shared Spacing scale.
 */
package unnamed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

/** Spacing of the plugin screens' rows. */
object PluginScreenDefaults {
    object SettingsSpacing {
        /**
         * Medium horizontal inset with a smaller vertical inset.
         */
        fun horizontalPadding(): PaddingValues = PaddingValues(horizontal = Spacing.medium, vertical = Spacing.smallMedium)
        fun horizontalSpacing(): Dp = Spacing.medium
        fun verticalSpacing(): Dp = Spacing.extraSmall
    }
}
