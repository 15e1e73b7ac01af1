/*
 * Draws one padded category bar for a single breakdown entry, passing the entry's size, the
 * breakdown total and that category's colour.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun DetailRowContent(entry: Map.Entry<FileCategory, Long>, breakdown: StorageBreakdown) {
    Box(
        modifier = Modifier
            .padding(horizontal = NotebookSpacing.horizontalPadding(), vertical = NotebookSpacing.verticalPadding()),
    ) {
        // A category with no entry in breakdown.colors falls back to colour 0.
        CategoryBar(
            entry.key, entry.value, breakdown.total, breakdown.colors[entry.key] ?: 0,
        )
    }
}
