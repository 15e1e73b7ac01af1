/*
 * Renders the category entry at a lazy-list index as a full-width Surface card that wraps
 * DetailRowContent, with the card's shape and top padding chosen from the row's position.
 */
package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class EntryItemContent(
    private val entries: List<Map.Entry<FileCategory, Long>>,
    private val items: List<Any>,
    private val breakdown: StorageBreakdown,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = entries[index]
        val color = AppTheme.colorScheme.n0()
        // The shape is worked out against items.size rather than entries.size, so the length of
        // items decides which rows count as first and last.
        val shape = pillShape(index, items.size)
        // Index 0 gets firstCardTopPadding, and every later row gets cardTopPadding.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(top = if (index == 0) firstCardTopPadding() else cardTopPadding()),
            shape = shape,
            color = color,
            content = { DetailRowContent(entry, breakdown) },
        )
    }
}
