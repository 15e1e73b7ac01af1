/*
 * Holds three tile renderers for lazy grids, and each looks up the item at the given index and
 * draws one card for it. The tools grid and media grid wrap taps in remembered handlers keyed by
 * callback and item, so the same handler is passed on until either changes. The recents grid reads
 * selection from shared UI state and animates tile entry and moves.
 */
package unnamed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * The per-tile view of the tools grid.
 */
internal class GridItemContent(
    private val items: List<ToolState>,
    private val onClick: (ToolState) -> Unit,
) {
    @Composable
    fun drawItem(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val title = item.title
        val description = item.description
        val icon = item.icon
        val itemOnClick = remember(onClick, item) { ItemClickAction(onClick, item) }
        forwardToolOption(title, description, icon, itemOnClick)
    }
}

/** The per-tile view of a media tools grid: each tile's texts, icon and check come from the selectors. */
class MediaToolGridItemContent(
    private val items: List<Any?>,
    private val titleSelector: Function1<Any?, String>,
    private val subtitleSelector: Function1<Any?, String>,
    private val iconSelector: Function1<Any?, ImageVector>,
    private val checkedSelector: Function1<Any?, Boolean>,
    private val onSelect: Function1<Any?, Unit>,
)
{
    @Composable
    fun RenderItem(
        scope: LazyGridItemScope,
        index: Int,
    )
    {
        // Each selector is called on every recomposition of the tile, and only the select callback
        // is remembered.
        val item = items[index]
        mediaToolCard(
            titleSelector(item),
            subtitleSelector(item),
            iconSelector(item),
            checkedSelector(item),
            remember(onSelect, item) { { onSelect(item) } },
        )
    }
}

/** The per-tile view of the recent files grid. */
private class RecentsGridItemContent(
    private val items: List<FileEntry>,
    private val onItemClick: (FileEntry) -> Unit,
    private val viewModel: RecentsViewModel,
    private val tileSize: Float,
    private val state: State<RecentsUiState>,
) {

    @Composable
    fun renderItem(scope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        // A tile is selected when its id appears in selectedIds of the current state.
        val isSelected = getRecentsState(state).selectedIds.contains(entry.id)
        // fade-out spec is left at its default
        val placementModifier = with(scope) {
            // This runs inside the item scope, which supplies animateItem.
            Modifier.animateItem(
                fadeInSpec = ItemAnimations.defaultSpec(),
                placementSpec = ItemAnimations.defaultSpec(),
            )
        }
        // A tap goes to onItemClick, and a long press asks the view model to select by id.
        // tileSize is taken as dp, so 120f gives 120.dp.
        FileGridTile(
            item = entry,
            selected = isSelected,
            onClick = { onItemClick(entry) },
            onLongClick = { viewModel.onSelectRequested(entry.id) },
            modifier = placementModifier,
            cellWidth = tileSize.dp
        )
    }
}
