package unnamed

import androidx.compose.ui.graphics.vector.ImageVector

/** A storage volume the folder picker starts from: its [name], root [path] and [icon]. */
data class Root(val name: String, val path: String, val icon: ImageVector)
