package unnamed

import androidx.compose.runtime.Composable

internal class ItemRowContent(private val entry: FileEntry, private val onOpenPath: (String) -> Unit, private val flag: androidx.compose.runtime.MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        composeItemRow()
    }

    @Composable
    private fun composeItemRow() {
        // Unlike BookmarkItemContent, every entry opens by path, files included; long press and
        // more both raise the flag.
        FileRowLayout(item = entry, selected = false, selectionMode = false, onClick = { onOpenPath(entry.path) }, onLongClick = { setFlagValue(flag, true) }, onMoreClick = { setFlagValue(flag, true) })
    }
}
