/*
 * Lazy-list item content that draws files[index] as a FileRowLayout with selection turned off. A
 * tap opens a folder by path or passes a file to onFileTap. A long press and the open button both
 * store the entry in pendingFile.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class LazyItemContent(
    private val files: List<FileEntry>,
    private val onFolderTap: (String) -> Unit,
    private val onFileTap: (FileEntry) -> Unit,
    private val rootPath: String,
    private val currentPath: String,
    private val pendingFile: afc<FileEntry?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable()
    override fun invoke(
        p1: LazyItemScope,
        index: Int,
    ) {
        val file = files[index]
        FileRowLayout(
            file,
            selectionEnabled = false,
            isSelected = false,
            onRowClick = FileClickHandler(file, onFolderTap, onFileTap),
            onRowLongClick = ToggleSelectionHandler(file, pendingFile),
            onOpenClick = SelectFileHandler(file, pendingFile),
            displayPath = displayPath(file, rootPath, currentPath),
        )
    }
}
