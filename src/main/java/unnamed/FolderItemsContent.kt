/*
 * Renders one row of a folder listing in a lazy list. The list supplies a position, the item at
 * that position is looked up, and three remembered handlers are built before FileRow is drawn. The
 * primary action either navigates into a directory, joining its name onto path, or opens a file.
 * Click and secondary click both pass the item to onSelect.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// List item content for one entry inside a vault folder.
internal class FolderItemsContent(
    private val items: List<FileItem>,
    private val onNavigate: (String) -> Unit,
    private val path: String,
    private val onOpen: (FileItem) -> Unit,
    private val onSelect: (FileItem) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the item and the values the action captures, so recomposition reuses the same
        // handler until one of them changes.
        val primary = remember(item, onNavigate, path, onOpen) {
            OpenFolderOrFileAction(item, onNavigate, path, onOpen)
        }
        val click = remember(onSelect, item) { ItemClickAction(onSelect, item) }
        val secondary = remember(onSelect, item) { ItemSecondaryClickAction(onSelect, item) }
        FileRow(
            item,
            false,
            false,
            onPrimary = primary,
            onClick = click,
            onSecondaryClick = secondary,
        )
    }
}
