/*
 * Renders one search hit as a padded column, with the chapter title above a muted section number.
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

@Composable
internal fun SectionHeaderContent(
    hit: EpubSearchHit,
) {
    Column(
        modifier = Modifier.padding(horizontal = NotebookSpacing.medium, vertical = NotebookSpacing.small),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title may wrap to three lines. Beyond that it is clipped, because no overflow is
        // set.
        Text(text = hit.chapterTitle, style = MaterialTheme.typography.titleMedium, maxLines = 3)
        // The zero-based chapter index is shown one-based, so chapter 0 reads "Section 1".
        Text(
            text = "Section ${hit.chapter + 1}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
