package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.ui.graphics.vector.ImageVector

/** The kind of a running file operation, with the icon its progress sheet shows. */
enum class ProgressKind(val icon: ImageVector) {
    COPY(Icons.Default.ContentCopy),
    MOVE(Icons.AutoMirrored.Filled.DriveFileMove),
    DELETE(Icons.Default.Delete),
}
