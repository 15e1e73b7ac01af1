package unnamed

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Draws one tab per adjustment. Only the tab equal to selected shows as selected, and every tab
 * shares the same enabled flag.
 */
fun LazyListScope.drawItems(
    models: List<Adjustment>,
    state: EditState,
    selected: Adjustment,
    onSelect: (Adjustment) -> Unit,
    enabled: Boolean,
) {
    items(models) { model ->
                // Adjustments that differ from their neutral value get a marker after the label
                val hasAddons = state.modelScales()[model] != 0f
                Tab(
                    selected = model == selected,
                    onClick = { onSelect(model) },
                    enabled = enabled,
                    text = { Text(text = stringResource(model.labelRes) + if (hasAddons) " •" else "") },
                    icon = { Icon(adjustmentIcon(model), contentDescription = null, modifier = Modifier.size(Spacing.small)) },
                )
            }
}
