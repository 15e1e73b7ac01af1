/*
 * Shows one bookmark as a padded column: its title, then how far through the book it sits, with
 * the second line in the muted variant color.
 */
package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun ReadingProgressContent(
    bookmark: Bookmark,
) {
    Column(
        modifier = Modifier.padding(NotebookSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A long title is cut to a single line ending in an ellipsis.
        Text(
            text = bookmark.title,
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Progress is a fraction scaled to a percent and truncated, so 0.456 shows "45% through".
        Text(
            text = "${(bookmark.progress * 100).toInt()}% through",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
