/*
 * Renders one icon button that cycles through the DefaultView values in declaration order and
 * wraps from the last to the first. It reports the next mode through onChange and holds no state
 * itself, so the caller must pass the new value back in before the icon changes.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.ViewHeadline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** One button that steps through the layouts (list, details, grid, gallery); its icon shows the current one. */
@Composable
fun ViewModeToggle(
    viewMode: DefaultView,
    onChange: (DefaultView) -> Unit,
    modifier: Modifier = Modifier,
) {
    val modes = DefaultView.entries
    // With four modes, GALLERY (ordinal 3) wraps to (3 + 1) % 4 = 0, the first entry. A new
    // DefaultView entry joins the cycle on its own but also needs a branch in the icon when.
    IconButton(onClick = { onChange(modes[(viewMode.ordinal + 1) % modes.size]) }, modifier = modifier) {
        Icon(
            imageVector = when (viewMode) {
                DefaultView.LIST -> Icons.AutoMirrored.Filled.ViewList
                DefaultView.DETAILS -> Icons.Filled.ViewHeadline
                DefaultView.GRID -> Icons.Filled.GridView
                DefaultView.GALLERY -> Icons.Filled.PhotoLibrary
            },
            contentDescription = "View: ${viewMode.name.lowercase()}",
        )
    }
}
