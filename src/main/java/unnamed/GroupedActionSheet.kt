/*
 * Shows a modal bottom sheet listing tappable actions as one grouped column, with an optional
 * title and subtitle above. Each row's shape comes from groupedItemShape given its index and the
 * list size, and is cached until the item count changes. A tap gives click feedback, then a
 * coroutine hides the sheet, runs the item's action and calls onDismissRequest, in that order.
 * Destructive items draw their icon and label in the error color.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupedActionSheet(
    items: List<ActionItem>,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null
) {
    // Skipping the partial state makes the sheet open straight to fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Lets the scrolling column cooperate with nested scrolling in a surrounding View hierarchy.
    val nestedScrollConnection = rememberNestedScrollInteropConnection()
    // Holds one shape per position, keyed only on the count, since each shape depends only on
    // index and size.
    val gradientBrushes = remember(items.size) {
        List(items.size) { index ->
            groupedItemShape(
                index,
                items.size
            )
        }
    }
    val clickFeedback = rememberClickFeedback()
    val coroutineScope = rememberCoroutineScope()

    // Hides the sheet (ignoring failures), then runs the item's action and dismisses.
    fun runAction(item: ActionItem) {
        coroutineScope.launch {
            runCatching { sheetState.hide() }
            // The action runs only after hide has finished its animation, so the sheet is gone
            // before the action's effect shows.
            item.action()
            // Called last, so the caller removes the sheet only after the action has run.
            onDismissRequest()
        }
    }

    // Swiping down or tapping the scrim calls onDismissRequest directly, and no action runs.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        shape = AppShapes.sheet,
        containerColor = AppTheme.colorScheme.surfaceContainerLow,
    ) {
        // The caller's modifier applies to this inner column, not the sheet. nestedScroll sits
        // outside verticalScroll, so the column's scroll events pass through the interop
        // connection. The navigation bar inset is applied before the bottom padding, so that
        // padding adds on top of it.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .nestedScroll(nestedScrollConnection)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = Dimens.contentPadding)
                .padding(bottom = Dimens.bottomPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing)
        ) {
            // A blank title is treated like null and takes no space in the spaced column.
            if (!title.isNullOrBlank()) {
                Text(
                    text = title,
                    style = AppTheme.typography.titleLarge,
                    color = AppTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = Dimens.textPadding),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    style = AppTheme.typography.bodyMedium,
                    color = AppTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = Dimens.textPadding),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The tight 2.dp gap makes the rows read as one group, while the outer column's
            // spacing separates the group from the header.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items.forEachIndexed { index, item ->
                    val color = if (item.isDestructive)
                        AppTheme.colorScheme.error
                    else
                        AppTheme.colorScheme.onSurface
                    // Surface's onClick makes the whole row the tap target.
                    Surface(
                        onClick = {
                            clickFeedback()
                            runAction(item)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = gradientBrushes[index],
                        color = AppTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = Dimens.contentPadding, vertical = Dimens.itemSpacing),
                            horizontalArrangement = Arrangement.spacedBy(Dimens.contentPadding),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // No description, because the label beside the icon already carries
                            // its meaning.
                            Icon(
                                imageVector = item.icon,
                                contentDescription = null,
                                tint = color
                            )
                            Text(
                                text = item.label,
                                style = AppTheme.typography.labelLarge,
                                color = color
                            )
                        }
                    }
                }
            }
        }
    }
}
