/*
 * Builds list rows in two forms. ItemListContent wraps one remote item's row in a full-width
 * clickable surface whose shape depends on the item's position, and it sends clicks through
 * ItemClickHandler. drawItems adds one tab per adjustment model to a lazy list, marks the selected
 * tab, and adds a marker to the labels of models whose scale is not zero.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import java.io.File

@Composable
fun ItemListContent(
    index: Int,
    item: NetworkItem,
    items: List<NetworkItem>,
    onOpenFolder: (String) -> Unit,
    connection: RemoteConnection,
    scope: CoroutineScope,
    context: Context,
    repository: RemoteFileRepository,
    operation: MutableState<OperationOverlayState?>,
    onFileDownloaded: (File) -> Unit,
    snackbarHost: SnackbarHostState,
    contextualActionsTarget: MutableState<NetworkItem?>
) {
    val containerColor = MaterialTheme.colorScheme.surfaceContainerLow
    // The shape comes from the index and the list size, so a row's outline can change when items
    // are added or removed, even if the item itself stays the same.
    val shape = pillShape(index, items.size)
    // Each composition builds a new ItemClickHandler from the current parameters, so a click acts
    // on the values from the latest composition.
    Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = ItemClickHandler(
                        clicked = item,
                        onOpenFolder = onOpenFolder,
                        connection = connection,
                        scope = scope,
                        context = context,
                        repository = repository,
                        operation = operation,
                        onFileDownloaded = onFileDownloaded,
                        snackbarHost = snackbarHost
                    )
                ),
            shape = shape,
            color = containerColor,
    content = {
        ItemContent(item, contextualActionsTarget)
    })
}

fun LazyListScope.drawItems(
    models: List<Adjustment>,
    state: EditState,
    selected: Adjustment,
    onSelect: (Adjustment) -> Unit,
    enabled: Boolean,
) {
    // No key is given, so entries are identified by position. A model missing from the scale map
    // reads as null, which is not equal to 0f, so that model also gets the marker.
    items(models) { model ->
                // Adjustments that differ from their neutral value get a marker after the label
                val hasAddons = state.modelScales()[model] != 0f
                // When enabled is false, every tab is disabled together. A click passes the tab's
                // model to onSelect.
                Tab(
                    selected = model == selected,
                    onClick = { onSelect(model) },
                    enabled = enabled,
                    text = { Text(text = stringResource(model.labelRes) + if (hasAddons) " •" else "") },
                    icon = { Icon(adjustmentIcon(model), contentDescription = null, modifier = Modifier.size(Spacing.small)) },
                )
            }
}
