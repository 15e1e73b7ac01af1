/*
 * Draws one connected toggle button per scale in a full-width row of equal-width buttons. Tapping
 * any button, even the one already checked, reports that button's scale through onSelect.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Connected toggle buttons for the Real-ESRGAN output scales; the [selected] one is checked. */
@Composable
fun UpscaleScaleSelector(
    selected: UpscaleScale,
    onSelect: (UpscaleScale) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showLabels: Boolean = false,
) {
    // Entry order is button order, so the scales run 2, 3, 4, 8 from left to right.
    val scales = UpscaleScale.entries
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween)) {
        scales.forEachIndexed { index, scale ->
            ToggleButton(
                checked = scale == selected,
                onCheckedChange = { onSelect(scale) },
                modifier = Modifier.weight(1f),
                enabled = enabled,
                shapes = when (index) {
                    // With four scales, index 0 gets the leading shape, index 3 the trailing one,
                    // and 1 and 2 the middle shape.
                    0 -> ButtonGroupDefaults.connectedLeadingButtonShapes()
                    scales.lastIndex -> ButtonGroupDefaults.connectedTrailingButtonShapes()
                    else -> ButtonGroupDefaults.connectedMiddleButtonShapes()
                },
            ) {
                // With labels the button reads "2×", without them just "2".
                Text(if (showLabels) scale.label else "${scale.factor}", maxLines = 1)
            }
        }
    }
}
