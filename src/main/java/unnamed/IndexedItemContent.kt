/*
 * Draws one lazy-list row by index, in two variants. IndexedItemContent shows a picked media item:
 * audio gets an outlined item labelled from its position and resolved display name, and any other
 * kind gets a Strip; selection is plain index equality with selectedIndex.
 * RecentsIndexedItemContent shows a recent file in a Surface shaped by its list position, reads
 * selection from the shared RecentsUiState, and sends click, select and focus actions to the
 * callback, the view model and focusedEntry.
 */
package unnamed

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics

private class IndexedItemContent(
    private val uris: List<Uri>,
    private val selectedIndex: Int,
    private val names: List<String?>,
    private val type: MediaKind,
    private val onClick: (Int) -> Unit,
) {

    @Composable
    fun LazyItemScope.drawItem(index: Int) {
        val item = uris[index]
        val isSelected = index == selectedIndex
        // The position is 1-based and the total is names.size, not uris.size, so index 2 with five
        // names gives position 3 of 5.
        val label = stringResource(
            R.string.picked_file_position,
            index + 1,
            names.size,
        )
        if (type == MediaKind.AUDIO) {
            val name = item.rememberDisplayName()
            // Keyed on label and name, so the semantics setter is rebuilt only when the spoken
            // text changes.
            val modifier = Modifier.semantics(properties = remember(label, name) { AudioLabelSetter(label, name) })
            // The click wrapper is remembered per onClick and index, so the row keeps the same
            // callback across recompositions.
            AudioOutlinedItem(
                isSelected = isSelected,
                onClick = remember(onClick, index) { IndexClickAction(onClick, index) },
                label = { IndexedTitleContent(index, name).drawTitle() },
                modifier = modifier,
                leadingIcon = { AudioLeadingIcon() },
            )
        } else {
            // Every kind other than audio gets a strip that shows the position label, with the
            // video click wrapper keyed the same way.
            Strip(
                uri = item,
                type = type,
                index = index,
                isSelected = isSelected,
                label = label,
                onClick = remember(onClick, index) { VideoIndexClickAction(onClick, index) },
            )
        }
    }
}

/** The row of the recent files list at an index, in the details or the list layout. */
private class RecentsIndexedItemContent(
    private val items: List<FileEntry>,
    private val state: State<RecentsUiState>,
    private val onItemClick: (FileEntry) -> Unit,
    private val viewModel: RecentsViewModel,
    private val subtitle: String,
    private val viewMode: MutableState<DefaultView>,
    private val focusedEntry: MutableState<FileEntry?>,
) {

    @Composable
    fun renderIndexedItem(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // A row is selected when its entry id is in selectedIds, so selection lives in the view
        // model's state.
        val isSelected = getRecentsState(state).selectedIds.contains(entry.id)
        // fade-out spec is left at its default
        val placementModifier = with(scope) {
            // Item insertions fade in and moves slide, both with the shared default spec.
            Modifier.animateItem(
                fadeInSpec = ItemAnimations.defaultSpec(),
                placementSpec = ItemAnimations.defaultSpec(),
            )
        }
        val clr = AppTheme.getColorScheme()
        // The shape comes from the index and the item count in the UI state, not from items.size.
        val pShape = pillShape(index, getRecentsState(state).items.size)
        Surface(
            modifier = Modifier.fillMaxWidth().then(placementModifier),
            color = clr.surface,
            shape = pShape
        ) {
            // Only DETAILS gets the details row with a label from getEntryLabel. Every other view
            // mode falls back to FileRow.
            if (getViewModeOf(viewMode) == DefaultView.DETAILS) {
                // The three lambdas go, in order, to onItemClick, the view model's select request
                // and focusedEntry.
                FileDetailsRow(
                    entry,
                    isSelected,
                    getRecentsState(state).selectionMode,
                    { onItemClick(entry) },
                    { viewModel.onSelectRequested(entry.id) },
                    { setFocusedEntry(focusedEntry, entry) },
                    secondary = getEntryLabel(entry, subtitle)
                )
            } else {
                FileRow(
                    entry,
                    isSelected,
                    getRecentsState(state).selectionMode,
                    { onItemClick(entry) },
                    { viewModel.onSelectRequested(entry.id) },
                    { setFocusedEntry(focusedEntry, entry) }
                )
            }
        }
    }
}
