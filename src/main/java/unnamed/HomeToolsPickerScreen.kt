/*
 * Lets the user choose which tools appear on the home tools card, with the stored settings as the
 * only source of truth for what is selected. Settings come from the container's preferences as
 * lifecycle-aware state, and every Tool entry is listed as a row that counts as selected when its
 * name is in homeToolsCardTools. A tap on the row or on its checkbox calls toggle, which asks the
 * preferences to flip that tool by name in a coroutine and shows the limit snackbar when the call
 * reports no change. Because nothing is held locally, a row only changes once the settings flow
 * emits new values.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Screen for picking the tools shown on the home tools card.
 *
 * Each row toggles its tool; selected tools show their position in the
 * selection, and a snackbar appears when a toggle is refused.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun HomeToolsPickerScreen(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The currentSettings snapshot is the initial value, so the first frame shows the stored
    // selection before the flow has emitted.
    val container = LocalAppContainer.current
    val settings by container.preferences.settings.collectAsStateWithLifecycle(
        initialValue = container.preferences.currentSettings,
    )
    // This scope belongs to the composition, so toggles and snackbars still running are cancelled
    // when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbars = remember { SnackbarHostState() }

    // An ordered collection of tool names: membership decides checked rows, and order gives the
    // numbers shown beside them.
    val selected = settings.homeToolsCardTools
    // Built once, in enum declaration order, and used both as the list items and as the total
    // count for row shapes.
    val available = remember { Tool.entries.toList() }
    // Message shown when a toggle is refused.
    val limitMessage = stringResource(R.string.pickerLimitReached, 12)

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text(text = stringResource(R.string.homeToolsTitle)) },
                    navigationIcon = {
                        IconButton(
                            onClick = onDismiss,
                            shapes = IconButtonDefaults.shapes(),
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null,
                            )
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbars) },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Spacing.L,
                top = padding.calculateTopPadding() + Spacing.S,
                end = Spacing.L,
                bottom = padding.calculateBottomPadding() + Spacing.XL,
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.L),
        ) {
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.extraLarge,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ) {
                    Column(
                        modifier = Modifier.padding(Spacing.L),
                        verticalArrangement = Arrangement.spacedBy(Spacing.XS),
                    ) {
                        // The count and the fixed limit fill the two format arguments, for example
                        // 3 selected gives values 3 and 12.
                        Text(
                            text = stringResource(
                                R.string.pickToolsForHome,
                                selected.size,
                                12,
                            ),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = stringResource(R.string.pickerHelp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The note appears only under RECENT ordering, where the selection order
                        // shown below may not be the order used on the home card.
                        if (settings.homeToolsOrder == HomeToolsOrder.RECENT) {
                            Text(
                                text = stringResource(R.string.pickerRecentOrderNote),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
            // Keying by tool name ties each row's state to its tool; the index counts only tools,
            // not the header item.
            itemsIndexed(
                items = available,
                key = { _, tool -> tool.name },
            ) { index, tool ->
                val isSelected = selected.contains(tool.name)
                val rowColor = if (isSelected) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainerLow
                }
                // The whole row and its checkbox call the same toggle, so either tap has the same
                // effect.
                Surface(
                    onClick = { toggle(scope, container, snackbars, limitMessage, tool) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = groupedItemShape(index, available.size),
                    color = rowColor,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(
                            horizontal = Spacing.M,
                            vertical = Spacing.M,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.M),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Surface(
                            shape = AppShapes.full,
                            color = MaterialTheme.colorScheme.surfaceContainerHigh,
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ) {
                            Box(
                                modifier = Modifier.size(38.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    imageVector = tool.icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                )
                            }
                        }
                        // Weight 1 makes the text column take the leftover width, which pushes the
                        // position number and the checkbox to the row's end.
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(Spacing.XS),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = stringResource(tool.labelRes),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                if (tool.isPro) {
                                    ProPill()
                                }
                            }
                            Text(
                                text = stringResource(tool.descriptionRes),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // For example, if the selection is [B, A], row A shows 2 and row B shows
                        // 1; unselected rows show nothing.
                        if (isSelected) {
                            // 1-based position of the tool in the current selection.
                            Text(
                                text = (selected.indexOf(tool.name) + 1).toString(),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        // The checked state comes only from settings, so the box stays as it is
                        // until the preference update arrives.
                        Checkbox(
                            checked = isSelected,
                            onCheckedChange = { toggle(scope, container, snackbars, limitMessage, tool) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns at once; the preference change and any snackbar happen later inside the launched
 * coroutine. The message is passed in already resolved because stringResource can only be called
 * during composition.
 */
private fun toggle(
    scope: CoroutineScope,
    container: AppContainer,
    snackbars: SnackbarHostState,
    limitMessage: String,
    tool: Tool,
) {
    scope.launch {
        // A false result means the preferences refused the toggle and left the selection
        // unchanged.
        val didToggle = container.preferences.toggleHomeToolsCardTool(tool.name)
        if (!didToggle) {
            // showSnackbar suspends until the snackbar is dismissed, and later refusals wait in
            // their own coroutines until the host is free.
            snackbars.showSnackbar(limitMessage)
        }
    }
}

/**
 * Small rounded primary-coloured label shown next to the name of each tool whose isPro is true.
 */
@Composable
private fun ProPill() {
    Surface(
        shape = AppShapes.full,
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
    ) {
        Text(
            text = stringResource(R.string.pro),
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(
                horizontal = Spacing.S,
                vertical = Spacing.XS,
            ),
        )
    }
}
