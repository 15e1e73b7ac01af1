/*
 * Renders the file at an index as a full-width Surface card that holds ItemRowContent, which gives
 * the row its selection-aware click, open and select actions. The file is taken from files, but
 * the card's shape is positioned against breakdown.files.size. The two lists therefore need
 * matching order and length for the first and last cards to be shaped correctly.
 */
package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

private class SizeItemContent(
    private val files: List<FileEntry>,
    private val breakdown: StorageBreakdown,
    private val isSelectionMode: Boolean,
    private val viewModel: AnalyzerViewModel,
    private val onItemClick: (FileEntry) -> Unit,
    private val selectedPaths: State<Set<String>>,
    private val selectedFile: MutableState<FileEntry?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = files[index]
        val color = AppTheme.colorScheme.n0()
        val shape = pillShape(index, breakdown.files.size)
        // Index 0 gets firstCardTopPadding, and every later card gets cardTopPadding.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(top = if (index == 0) firstCardTopPadding() else cardTopPadding()),
            shape = shape,
            color = color,
            content = {
                ItemRowContent(file, isSelectionMode, viewModel, onItemClick, selectedPaths, selectedFile)
            },
        )
    }
}
