/*
 * Renders a sheet of bookmarked entries whose rows fade and slide into place one after another. A
 * single counter, revealed, is advanced by a keyed effect while the sheet is open. Each row
 * animates toward full visibility once its index falls below that counter. The header count, the
 * empty hint and the rows all read the same list, so they follow it together as it changes.
 */
package unnamed

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The bookmarks drawer: a header with the count, then one row per bookmark (a tap opens it, a long
 * press or its menu button hands it to [onAction]), or a hint while nothing is bookmarked. While
 * [isOpen], the rows appear one after another; closing resets them for the next opening.
 */
@Composable
fun BookmarksDrawerSheet(
    isOpen: Boolean,
    bookmarks: List<FileEntry>,
    onOpen: (FileEntry) -> Unit,
    onAction: (FileEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Counts the rows let in so far; plain remember, so the count starts over at zero whenever the
    // sheet leaves composition.
    var revealed by remember { mutableIntStateOf(0) }
    // Keyed on the open flag and the list size: closing resets the count, and a longer list
    // restarts the loop from the current count, so only the new rows animate; with 5 bookmarks
    // every row is revealed after about 5 × 18 = 90 ms.
    LaunchedEffect(isOpen, bookmarks.size) {
        if (!isOpen) revealed = 0
        while (isOpen && revealed < bookmarks.size) {
            delay(18L)
            revealed++
        }
    }
    Surface(modifier, shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)) {
        Column(Modifier.fillMaxWidth().padding(bottom = Spacing.medium)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Spacing.medium, vertical = Spacing.small),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Bookmarks, contentDescription = null)
                Text(stringResource(R.string.bookmarks_title), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Text(bookmarks.size.toString(), style = MaterialTheme.typography.labelLarge)
            }
            if (bookmarks.isEmpty()) {
                Text(
                    stringResource(R.string.bookmarks_empty),
                    Modifier.padding(horizontal = Spacing.medium, vertical = Spacing.small),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            bookmarks.forEachIndexed { index, entry ->
                val reveal by animateFloatAsState(if (index < revealed) 1f else 0f, label = "bookmarkReveal")
                FileRow(
                    entry, false, false, { onOpen(entry) }, { onAction(entry) }, { onAction(entry) },
                    Modifier.graphicsLayer {
                        alpha = reveal
                        // At reveal 0 a row sits 16 dp above its place, fully transparent; at 1 it
                        // rests in place, opaque.
                        translationY = (1f - reveal) * -16.dp.toPx()
                    },
                )
            }
        }
    }
}
