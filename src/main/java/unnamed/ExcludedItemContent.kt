/*
 * Renders the excluded-folder row at an index inside a top-padded Box. The count label and the
 * list length are read from State, so the row recomposes when either one changes. The row's remove
 * callback calls viewModel.include with that folder path.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class ExcludedItemContent(
    private val excluded: List<String>,
    private val viewModel: AnalyzerViewModel,
    private val countState: State<String>,
    private val listState: State<List<Any?>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = excluded[index]
        Box(
            modifier = Modifier.padding(top = if (index == 0) NotebookSpacing.listTopPadding() else cardTopPadding()),
        ) {
            val label = countState.value
            // The position is measured against listState's size, not excluded's size.
            val shape = pillShape(index, listState.value.size)
            // The action is remembered per view model and path, so the same RemoveItemAction is
            // reused across recompositions until one of them changes.
            val onRemove = remember(viewModel, s) { RemoveItemAction(viewModel, s) }
            ExcludedFolderRow(s, label, shape, onRemove)
        }
    }
}
