/*
 * Wraps a bookmark entry as a composable lambda that draws it with FileRow. Clicking opens a
 * directory through onOpenPath with its path, or any other entry through onOpenEntry. The two
 * remaining callbacks both set showMenu to true.
 */
package unnamed

import androidx.compose.runtime.Composable

internal class BookmarkItemContent(private val entry: FileEntry, private val onOpenPath: (String) -> Unit, private val onOpenEntry: (FileEntry) -> Unit, private val showMenu: androidx.compose.runtime.MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        composeBookmarkItem()
    }

    @Composable
    private fun composeBookmarkItem() {
        FileRow(entry, false, false, { if (entry.isDirectory) onOpenPath(entry.path) else onOpenEntry(entry) }, { setOverlayValue(showMenu, true) }, { setOverlayValue(showMenu, true) })
    }
}
