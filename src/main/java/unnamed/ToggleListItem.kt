/*
 * Describes one switchable row; toggle maps the current ListFilterState to the next one.
 */
package unnamed

import androidx.compose.ui.graphics.vector.ImageVector

class ToggleListItem(
    val key: String,
    val title: Int,
    val description: Int?,
    val icon: ImageVector,
    val checked: Boolean,
    val toggle: (ListFilterState) -> ListFilterState,
)
