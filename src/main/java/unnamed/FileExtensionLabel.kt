package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * A file's extension in capitals on a small pill (for example "PDF" on a grid tile). Nothing is
 * drawn for an empty extension, so folders and extensionless files get no label. [compact] uses
 * the smaller type and padding.
 */
@Composable
fun FileExtensionLabel(extension: String, modifier: Modifier = Modifier, compact: Boolean = false) {
    if (extension.isBlank()) return
    Text(
        text = extension.uppercase(Locale.ROOT),
        modifier = modifier
            .background(MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.9f), AppShapes.pill)
            .padding(horizontal = if (compact) 4.dp else 6.dp, vertical = if (compact) 1.dp else 2.dp),
        style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Clip,
    )
}
