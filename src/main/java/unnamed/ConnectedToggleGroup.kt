package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Row of connected toggle buttons, one per entry of [items]; the entry equal to [selected] is
 * checked, and tapping an entry hands it to [onSelect]. With [equalWidth] the buttons share the
 * row evenly.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun <T> ConnectedToggleGroup(
    items: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    labelOf: ((T) -> String)? = null,
    iconOf: ((T) -> ImageVector)? = null,
    equalWidth: Boolean = false,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween)) {
        items.forEachIndexed { index, item ->
            ToggleButton(
                checked = item == selected,
                onCheckedChange = { onSelect(item) },
                modifier = if (equalWidth) Modifier.weight(1f) else Modifier,
                shapes = when (index) {
                    0 -> ButtonGroupDefaults.connectedLeadingButtonShapes()
                    items.lastIndex -> ButtonGroupDefaults.connectedTrailingButtonShapes()
                    else -> ButtonGroupDefaults.connectedMiddleButtonShapes()
                },
            ) {
                iconOf?.let { icon ->
                    Icon(icon(item), contentDescription = null)
                    Spacer(Modifier.size(ButtonDefaults.IconSpacing))
                }
                labelOf?.let { label -> Text(label(item), maxLines = 1) }
            }
        }
    }
}
