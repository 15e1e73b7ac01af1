/*
 * Renders a centred placeholder column with an icon in a clipped nine-sided cookie badge, a title,
 * a secondary-coloured description and up to two buttons. Each button appears only when both its
 * label and its callback are supplied. The button row is left out entirely when neither pair is
 * complete, so callers can pass no buttons for a purely informational state.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun EmptyState(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = AppIcons.emptyState,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null
) {
    // remember keeps one PolygonShape instance across recompositions instead of building a new
    // shape on each pass.
    val iconShape = remember { PolygonShape(MaterialShapes.Cookie9Sided) }
    Column(
        modifier = modifier.fillMaxWidth().padding(AppSpacing.contentPadding),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.itemSpacing),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 120 dp badge around a 52 dp icon leaves 34 dp of coloured margin on each side, centred
        // by contentAlignment.
        Box(
            modifier = Modifier.size(120.dp).clip(iconShape).background(AppTheme.colors.iconBackground),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = AppTheme.colors.iconTint
            )
        }

        Text(
            text = title,
            textAlign = TextAlign.Center,
            style = AppTheme.typography.titleLarge
        )

        Text(
            text = description,
            color = AppTheme.colors.secondaryText,
            textAlign = TextAlign.Center,
            style = AppTheme.typography.bodyMedium
        )

        // A label without a callback, or a callback without a label, counts as absent. For
        // example, actionLabel = "Retry" with onAction = null shows no primary button.
        val hasAction = actionLabel != null && onAction != null
        val hasSecondary = secondaryLabel != null && onSecondary != null
        if (hasAction || hasSecondary) {
            Row(
                modifier = Modifier.padding(top = AppSpacing.sectionSpacing),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sectionSpacing, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The null checks are repeated here instead of reusing hasAction so that the
                // compiler can smart-cast actionLabel and onAction to non-null types.
                if (actionLabel != null && onAction != null) {
                    Button(
                        onClick = onAction,
                        content = { Text(text = actionLabel) }
                    )
                }

                if (secondaryLabel != null && onSecondary != null) {
                    OutlinedButton(
                        onClick = onSecondary,
                        content = { Text(text = secondaryLabel) }
                    )
                }
            }
        }
    }
}
