package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The tags of an entry (from LocalTagsByPath), as small dots in their colours before its subtitle. */
@Composable
fun EntryBadges(entry: FileEntry) {
    val tags = LocalTagsByPath.current[entry.path].orEmpty()
    if (tags.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        tags.forEach { tag ->
            Box(Modifier.size(8.dp).background(tag.color.color, CircleShape))
        }
    }
}
