package unnamed

import androidx.compose.ui.graphics.vector.ImageVector

/** A Tools-grid tile that opens an installed plugin directly. */
data class PluginShortcut(
    val plugin: ModelId,
    val title: String,
    val icon: ImageVector,
)
