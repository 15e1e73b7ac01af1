package unnamed

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A row of filter chips of which exactly one, [selected], is on. A [scrollable] row scrolls
 * sideways when the chips don't fit; [fillWidth] stretches it to the full width.
 */
@Composable
fun <T> ChoiceChipRow(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    label: (T) -> String = { it.toString() },
    scrollable: Boolean = false,
    fillWidth: Boolean = false,
    enabled: Boolean = true,
) {
    var rowModifier = modifier
    if (fillWidth) rowModifier = rowModifier.fillMaxWidth()
    if (scrollable) rowModifier = rowModifier.horizontalScroll(rememberScrollState())
    Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing)) {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(label(option)) },
                enabled = enabled,
            )
        }
    }
}
