package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun ItemRowContent(
    file: FileEntry,
    selectionMode: Boolean,
    viewModel: AnalyzerViewModel,
    onItemClick: (FileEntry) -> Unit,
    selectedPaths: State<Set<String>>,
    selectedFile: MutableState<FileEntry?>,
) {
    // Selection is matched by the file's id against the set of selected paths.
    val selected = selectedPaths.value.contains(file.id)
    // Each action is remembered on its keys, so the row gets the same instance until one of those
    // inputs changes.
    val onClick = remember(selectionMode, viewModel, file, onItemClick) {
        ItemClickAction(selectionMode, viewModel, file, onItemClick)
    }
    val onOpen = remember(viewModel, file) {
        OpenItemAction(viewModel, file)
    }
    val onSelect = remember(file) {
        SelectItemAction(file, selectedFile)
    }
    FileRowLayout(file, selected, selectionMode, onClick, onOpen, onSelect)
}
