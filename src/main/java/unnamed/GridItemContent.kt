package unnamed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The per-tile view of the tools grid.
 */
internal class GridItemContent(
    private val items: List<ToolState>,
    private val onClick: (ToolState) -> Unit,
) {
    @Composable
    fun drawItem(scope: LazyGridItemScope, index: Int) {
        // The index must be valid for items, so the grid's count must match items.size.
        val item = items[index]
        val title = item.title
        val description = item.description
        val icon = item.icon
        // Keyed on onClick and item, so the handler is rebuilt only when either changes.
        val itemOnClick = remember(onClick, item) { ItemClickAction(onClick, item) }
        forwardToolOption(title, description, icon, itemOnClick)
    }
}
