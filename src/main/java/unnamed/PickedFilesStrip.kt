/*
 * Shows a tool's picked files as a horizontally scrolling row of numbered chips, one per URI in
 * list order. The chip at selectedIndex is marked as selected. A tap only reports the chip's
 * index, so keeping the selection is up to the caller.
 */
package unnamed

import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow

/** What the picked files of a tool are, for their icon. */
enum class FileKind { PDF, IMAGE }

/** The picked files in pick order, as chips; tapping one selects it (for the preview above). */
@Composable
fun PickedFilesStrip(
    files: List<Uri>,
    kind: FileKind,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Names are resolved again only when the list changes. A URI the resolver cannot name falls
    // back to its last path segment, or to an empty label when it has none.
    val names = remember(files) { files.map { resolveDisplayName(context, it) ?: it.lastPathSegment.orEmpty() } }
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Dimens.itemGap),
    ) {
        // Labels count from 1, but onSelect receives the zero-based index. A selectedIndex outside
        // the list marks no chip.
        names.forEachIndexed { index, name ->
            FilterChip(
                selected = index == selectedIndex,
                onClick = { onSelect(index) },
                label = { Text("${index + 1}. $name", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingIcon = {
                    Icon(if (kind == FileKind.PDF) Icons.Default.PictureAsPdf else Icons.Default.Image, null)
                },
            )
        }
    }
}
