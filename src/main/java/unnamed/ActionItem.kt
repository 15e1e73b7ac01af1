package unnamed

import androidx.compose.ui.graphics.vector.ImageVector

/** One row of a [GroupedActionSheet]: its icon and label, and what a tap does. */
data class ActionItem(
    val icon: ImageVector,
    val label: String,
    val isDestructive: Boolean = false,
    val action: () -> Unit,
)
