/*
 * Shows a section title in the theme's labelLarge style and muted onSurfaceVariant colour, padded
 * by the shared Spacing values.
 */
package unnamed

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A quiet section title above a list. */
@Composable
fun FadedHeader(title: String) {
    // Colour and style are read from MaterialTheme, so the header follows the current theme.
    Text(
        title,
        modifier = Modifier.padding(horizontal = Spacing.medium, vertical = Spacing.small),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}
