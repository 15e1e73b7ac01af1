package unnamed

import androidx.compose.ui.graphics.vector.ImageVector

/** One help entry: its icon, title and text. */
data class HelpTopic(val icon: ImageVector, val title: String, val body: String)
