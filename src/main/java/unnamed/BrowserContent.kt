/*
 * Shows a browser's grouped file entries as a scrolling list in list and details modes, or as a
 * grid in grid and gallery modes, picked from state.viewMode. Both branches walk state.groups in
 * order. Each group with a label emits a header, then its entries keyed by id. The scroll
 * container is wrapped with dragToSelect, which reads the caller's selection from state.selected
 * and reports new sets through onSelectionChange. Clicks are handed back to the caller's callbacks
 * along with the entry. GroupHeader draws a group label on an opaque surface.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

/**
 * The body of the browser content area.
 * Renders either a LazyColumn (list/details) or a LazyVerticalGrid (grid/gallery).
 */
@Composable
fun BrowserContent(
    state: BrowserUiState,
    onSelect: (FileEntry) -> Unit,
    onLongPress: (FileEntry) -> Unit,
    onMenu: (FileEntry) -> Unit,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    onSelectionChange: ((Set<String>) -> Unit)? = null,
) {
    // Ids of all entries in display order, used by drag-to-select
    val allKeys = { state.groups.flatMap { group -> group.items.map { it.id } } }
    // The two branches share allKeys and the same selection wiring, but they differ in container
    // type, header behaviour and item composable.
    when (state.viewMode) {
        // ── List + Details: LazyColumn ──────────────────────────────────
        DefaultView.LIST, DefaultView.DETAILS -> {
            // Decided once per composition, so every row in this pass uses the same composable:
            // FileDetailsRow in details mode, FileRow otherwise.
            val detailsLayout = state.viewMode == DefaultView.DETAILS
            // The same state object goes to both dragToSelect and the LazyColumn, so both work
            // from one scroll position that survives recomposition.
            val lazyListState = rememberLazyListState()

            LazyColumn(
                modifier = modifier.fillMaxSize()
                    .dragToSelect(
                        lazyListState,
                        enabled = onSelectionChange != null,
                        keyAt = allKeys,
                        visibleKeys = { state.selected },
                        visibleKeysChange = { keys ->
                            onSelectionChange?.invoke(keys)
                        }
                    ),
                state = lazyListState,
                contentPadding = contentPadding,
            ) {
                // Groups are emitted in list order, which is the same order allKeys flattens them
                // in.
                for (group in state.groups) {
                    // Groups with a null label get no header. The h_ prefix keeps header keys
                    // apart from entry ids, but labels must still be distinct across groups,
                    // because lazy lists reject duplicate keys.
                    group.label?.let { label ->
                        stickyHeader(key = "h_$label") {
                            GroupHeader(label)
                        }
                    }
                    // Entry ids must be unique across all groups for the same reason. Stable keys
                    // also let animateItem follow an entry when it moves.
                    items(group.items, key = { it.id }) { entry ->
                        val isSelected = entry.id in state.selected
                        // In selection mode the row is passed as locked.
                        val isSelectionMode = state.isSelectionMode
                        // Animates insertion, removal and reordering using the AppMotion effect
                        // and spatial specs, keyed by entry id.
                        val animateItemModifier = Modifier
                            .animateItem(AppMotion.effects(), AppMotion.spatial())

                        if (detailsLayout) {
                            FileDetailsRow(
                                entry = entry,
                                isSelected = isSelected,
                                isLocked = isSelectionMode,
                                onSelectionToggle = { onSelect(entry) },
                                onOpen = { onLongPress(entry) },
                                onOptionsClick = { onMenu(entry) },
                                modifier = animateItemModifier,
                            )
                        } else {
                            FileRow(
                                entry = entry,
                                isSelected = isSelected,
                                isLocked = isSelectionMode,
                                onSelectionToggle = { onSelect(entry) },
                                onOpen = { onLongPress(entry) },
                                onOptionsClick = { onMenu(entry) },
                                modifier = animateItemModifier,
                            )
                        }
                    }
                }
            }
        }

        // ── Grid + Gallery: LazyVerticalGrid ────────────────────────────
        DefaultView.GRID, DefaultView.GALLERY -> {
            // screenWidthDp is the whole screen width, not the width this composable is given.
            val configuration = LocalConfiguration.current
            val screenWidthDp = configuration.screenWidthDp
            val columns = gridColumnCount(
                screenWidthDp = screenWidthDp,
            )

            // Gallery tiles use the fixed gallery size. Grid tiles are sized to fill the row
            // exactly.
            val tileSize = if (state.viewMode == DefaultView.GALLERY) {
                GalleryDimens.tileSize
            } else {
                // Dynamic calculation: Target width = (Screen - Padding - Gaps) / Columns
                val totalPadding = NotebookSpacing.horizontalPadding * 2
                // A row of n columns has n - 1 gaps between cells.
                val totalGaps = NotebookSpacing.gap * (columns - 1)
                // Example: a 360dp screen with 16dp side padding, an 8dp gap and 3 columns gives
                // 360 - 32 - 16 = 312dp.
                val availableWidth = screenWidthDp.dp - totalPadding - totalGaps
                // Continuing the example, 312 / 3 = 104dp per tile; the result is then floored at
                // 48dp.
                val calculatedSize = availableWidth / columns
                // Never smaller than 48dp
                calculatedSize.coerceAtLeast(48.dp)
            }
            // Despite its name, this holds grid state. It is shared with dragToSelect in the same
            // way as the list branch.
            val lazyListState = rememberLazyGridState()

            // Gallery uses Adaptive cells, which fit as many columns of at least the tile size as
            // the width allows, so the count can differ from columns. Grid uses exactly columns,
            // matching the tileSize calculation.
            LazyVerticalGrid(
                columns = if (state.viewMode == DefaultView.GALLERY) GridCells.Adaptive(
                    GalleryDimens.tileSize,
                ) else GridCells.Fixed(columns),
                modifier = modifier.fillMaxSize()
                    .dragToSelect(
                        lazyListState,
                        enabled = onSelectionChange != null,
                        keyAt = allKeys,
                        visibleKeys = { state.selected },
                        visibleKeysChange = { keys ->
                            onSelectionChange?.invoke(keys)
                        }
                    ),
                state = lazyListState,
                contentPadding = contentPadding,
                horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.gap),
                verticalArrangement = Arrangement.spacedBy(NotebookSpacing.gap),
            ) {
                // Same group walk as the list branch, but here headers are ordinary items and do
                // not stick.
                for (group in state.groups) {
                    // Spanning maxLineSpan puts the label on its own full-width row above the
                    // group's tiles.
                    group.label?.let { label ->
                        // Group header spans the whole row
                        item(key = "h_$label", span = { GridItemSpan(maxLineSpan) }) {
                            GroupHeader(label)
                        }
                    }
                    items(group.items, key = { it.id }) { entry ->
                        val isSelected = entry.id in state.selected
                        val animateItemModifier = Modifier
                            .animateItem(AppMotion.effects(), AppMotion.spatial())
                        // cellWidth is the derived width in grid mode, and in gallery mode the
                        // adaptive minimum.
                        FileGridTile(
                            item = entry,
                            selected = isSelected,
                            onClick = { onSelect(entry) },
                            onLongClick = { onLongPress(entry) },
                            modifier = animateItemModifier,
                            cellWidth = tileSize,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Header shown above each group of entries.
 */
@Composable
fun GroupHeader(label: String) {
    // The opaque surface colour keeps rows that scroll beneath a pinned sticky header from showing
    // through it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface
    ) {
        // The horizontal padding matches the grid's side padding, so the label lines up with the
        // tiles.
        Text(
            text = label,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(
                horizontal = NotebookSpacing.horizontalPadding,
                vertical = NotebookSpacing.gap
            )
        )
    }
}
