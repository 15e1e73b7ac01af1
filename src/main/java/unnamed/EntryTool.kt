/*
 * Groups a label and icon with a function that builds a route string from a FileEntry.
 */
package unnamed

import androidx.compose.ui.graphics.vector.ImageVector

data class EntryTool(
    val label: String,
    val icon: ImageVector,
    val route: (FileEntry) -> String,
)
