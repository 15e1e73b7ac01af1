/*
 * Builds a FileRow in two ways. The function works out selection from the selected-id set and
 * builds remembered click, open and select actions. The class, used as a composable lambda, shows
 * a fixed row that is unselected and not in selection mode.
 */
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
    // A file counts as selected when its id is in the selectedPaths set.
    val selected = selectedPaths.value.contains(file.id)
    // The action is rebuilt whenever the mode, view model, file or callback changes, so a mode
    // switch takes effect on the next click.
    val onClick = remember(selectionMode, viewModel, file, onItemClick) {
        ItemClickAction(selectionMode, viewModel, file, onItemClick)
    }
    val onOpen = remember(viewModel, file) {
        OpenItemAction(viewModel, file)
    }
    // The key is the file alone, so the action keeps the selectedFile state it was first built
    // with.
    val onSelect = remember(file) {
        SelectItemAction(file, selectedFile)
    }
    FileRow(file, selected, selectionMode, onClick, onOpen, onSelect)
}

internal class ItemRowContent(private val entry: FileEntry, private val onOpenPath: (String) -> Unit, private val flag: androidx.compose.runtime.MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        composeItemRow()
    }

    @Composable
    private fun composeItemRow() {
        // A click opens the entry's path, and the other two callbacks both set flag to true.
        FileRow(entry, false, false, { onOpenPath(entry.path) }, { setFlagValue(flag, true) }, { setFlagValue(flag, true) })
    }
}
