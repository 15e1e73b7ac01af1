/*
 * Shows a modal bottom sheet listing every LanguageOption under a fixed title and subtitle, with
 * the list capped in height and scrollable. Each row is a clickable Surface whose corners come
 * from groupedItemShape by position, and whose colour and check mark show the current choice. A
 * tap only reports the option through onSelect, and the sheet stays open until the caller closes
 * it. Swipe, scrim and back dismissals reach the caller through onDismiss.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageSheet(
    selected: LanguageOption,
    onSelect: (LanguageOption) -> Unit,
    onDismiss: () -> Unit,
) {
    // The enum's declaration order sets the row order, and the list size is what groupedItemShape
    // uses to pick first, middle and last corners.
    val options = LanguageOption.entries.toList()
    // skipPartiallyExpanded makes the sheet open straight to its expanded state instead of
    // stopping halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = AppShapes.sheet,
        containerColor = AppTheme.colorScheme.surfaceContainerLow,
    ) {
        // The header sits outside the scrolling column, so it stays in view while the options
        // scroll.
        Column(modifier = Modifier.padding(horizontal = Spacing.large)) {
            Text(stringResource(R.string.language_sheet_title), style = AppTheme.typography.titleLarge)
            Text(
                stringResource(R.string.language_sheet_subtitle),
                modifier = Modifier.padding(top = Spacing.extraSmall),
                color = AppTheme.colors.secondaryText,
                style = AppTheme.typography.bodyMedium,
            )
        }
        // heightIn comes before verticalScroll, so the viewport is capped at 460dp and longer
        // lists scroll; the paddings come after it and therefore scroll along with the rows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState())
                .selectableGroup()
                .padding(horizontal = Spacing.medium)
                .padding(top = Spacing.small, bottom = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            options.forEachIndexed { index, item ->
                val isSelected = item == selected
                val background =
                    if (isSelected) AppTheme.colorScheme.secondaryContainer else AppTheme.colorScheme.surfaceContainer
                Surface(
                    onClick = { onSelect(item) },
                    modifier = Modifier.fillMaxWidth(),
                    // Corner shape depends on the item's position within the list
                    shape = groupedItemShape(index, options.size),
                    color = background,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = Spacing.medium, vertical = Spacing.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A string resource is used when labelRes is set, otherwise displayName;
                        // weight(1f) leaves the trailing space for the check icon.
                        Text(
                            text = item.labelRes?.let { stringResource(it) }
                                ?: item.displayName,
                            modifier = Modifier.weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTheme.typography.bodyLarge,
                        )
                        // selected is always one of the listed entries, so exactly one row gets
                        // the check mark and the selected container colour.
                        if (isSelected) {
                            Icon(Icons.Filled.Check, contentDescription = null)
                        }
                    }
                }
            }
        }
    }
}
