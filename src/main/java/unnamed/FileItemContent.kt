/*
 * Renders the size band at an index as a SizeItemRow. It passes the currently selected path and
 * two handlers, and both handlers write into the same shared selection state.
 */
package unnamed

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class FileItemContent(
    private val items: List<SizeBand>,
    private val size: Long,
    private val viewModel: AnalyzerViewModel,
    private val selection: MutableState<CategorySelection?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val band = items[index]
        // This is null when nothing is selected or when the selection has no path.
        val selectedPath = selection.value?.path
        // Selecting a directory navigates into it, and anything else becomes the selection. The
        // click handler below always sets the selection.
        val onSelect = remember(viewModel, selection) { ItemSelectedHandler(viewModel, selection) }
        val onClick = remember(selection) { ItemClickedHandler(selection) }
        // Index 0 gets listTopPadding, and later bands get bandTopPadding.
        SizeItemRow(
            band, size, selectedPath, onSelect, onClick,
            modifier = Modifier.padding(top = if (index == 0) NotebookSpacing.listTopPadding() else bandTopPadding()),
        )
    }
}
