package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

private class IndexedItemContent(
    private val items: List<FileEntry>,
    private val state: State<RecentsUiState>,
    private val onItemClick: (FileEntry) -> Unit,
    private val viewModel: RecentsViewModel,
    private val subtitle: String,
    private val viewMode: MutableState<DefaultView>,
    private val focusedEntry: MutableState<FileEntry?>,
) {

    /**
     * Renders the row at index, which must be valid for items. Both layouts get the same selection
     * flags and callbacks.
     */
    @Composable
    fun renderIndexedItem(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        val isSelected = getRecentsState(state).selectedIds.contains(entry.id)
        // fade-out spec is left at its default
        val placementModifier = with(scope) {
            Modifier.animateItem(
                fadeInSpec = ItemAnimations.defaultSpec(),
                placementSpec = ItemAnimations.defaultSpec(),
            )
        }
        val clr = AppTheme.getColorScheme()
        // The shape takes its count from the UI state's items, not from this class's items list.
        // The index is checked against that count.
        val pShape = pillShape(index, getRecentsState(state).items.size)
        Surface(
            modifier = Modifier.fillMaxWidth().then(placementModifier),
            color = clr.surface,
            shape = pShape
        ) {
            // Only DETAILS gets the details row with a label from getEntryLabel. Every other view
            // mode falls back to FileRowLayout.
            if (getViewModeOf(viewMode) == DefaultView.DETAILS) {
                FileDetailsRow(
                    entry = entry,
                    isSelected = isSelected,
                    isSelectionModeActive = getRecentsState(state).selectionMode,
                    onClick = { onItemClick(entry) },
                    onLongClick = { viewModel.onSelectRequested(entry.id) },
                    onContextAction = { setFocusedEntry(focusedEntry, entry) },
                    displayName = getEntryLabel(entry, subtitle)
                )
            } else {
                FileRowLayout(
                    entry = entry,
                    isSelected = isSelected,
                    isSelectionModeActive = getRecentsState(state).selectionMode,
                    onClick = { onItemClick(entry) },
                    onLongClick = { viewModel.onSelectRequested(entry.id) },
                    onContextAction = { setFocusedEntry(focusedEntry, entry) }
                )
            }
        }
    }
}
