package unnamed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

private class GridItemContent(
    private val items: List<FileEntry>,
    private val onItemClick: (FileEntry) -> Unit,
    private val viewModel: RecentsViewModel,
    private val tileSize: Float,
    private val state: State<RecentsUiState>,
) {

    @Composable
    fun renderItem(scope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        // Selection is matched by entry id, not by index, so a selection survives reordering.
        val isSelected = getRecentsState(state).selectedIds.contains(entry.id)
        // fade-out spec is left at its default
        val placementModifier = with(scope) {
            // animateItem exists only on the item scope, hence with(scope). Fade-in and placement
            // share one default spec.
            Modifier.animateItem(
                fadeInSpec = ItemAnimations.defaultSpec(),
                placementSpec = ItemAnimations.defaultSpec(),
            )
        }
        FileGridTile(
            entry = entry,
            isSelected = isSelected,
            onClick = { onItemClick(entry) },
            onSelect = { viewModel.onSelectRequested(entry.id) },
            modifier = placementModifier,
            tileSize = tileSize
        )
    }
}
