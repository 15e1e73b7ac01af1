package unnamed

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A row of segmented buttons, one per option, with [selected] checked. A [scrollable] row scrolls
 * sideways when the labels don't fit; [fillWidth] stretches it to the full width.
 */
@Composable
fun <T> SegmentedSelector(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    scrollable: Boolean = false,
    fillWidth: Boolean = false,
) {
    var rowModifier = modifier
    if (fillWidth) rowModifier = rowModifier.fillMaxWidth()
    if (scrollable) rowModifier = rowModifier.horizontalScroll(rememberScrollState())
    SingleChoiceSegmentedButtonRow(rowModifier) {
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == selected,
                onClick = { onSelect(option) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                label = { Text(label(option), maxLines = 1) },
            )
        }
    }
}
