/*
 * Tracks which file path's action sheet is open and draws that sheet. rememberFileActionsState
 * keeps one holder per composition, and show sets the path. FileActionsHost draws nothing while
 * the path is null. Each sheet action dismisses first, then shares the file or opens it in another
 * app.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/** Which file's action sheet a screen shows, if any. */
class FileActionsState {
    /**
     * Backed by Compose state, so a change recomposes the host; it is written only through show
     * and dismiss.
     */
    var path by mutableStateOf<String?>(null)
        private set

    fun show(path: String) {
        this.path = path
    }

    fun dismiss() {
        path = null
    }
}

@Composable
fun rememberFileActionsState(): FileActionsState = remember { FileActionsState() }

/** The action sheet of the file [state] shows: share it or open it in another app. */
@Composable
fun FileActionsHost(state: FileActionsState) {
    val path = state.path ?: return
    val context = LocalContext.current
    // The FileItem is rebuilt only when the path changes.
    val entry = remember(path) { fileItemFromPath(path) }
    GroupedActionSheet(
        items = listOf(
            ActionItem(Icons.Rounded.Share, "Share") { state.dismiss(); FileUris.shareFile(context, entry) },
            ActionItem(Icons.AutoMirrored.Rounded.OpenInNew, "Open with\u2026") { state.dismiss(); FileUris.openWith(context, entry) },
        ),
        onDismissRequest = { state.dismiss() },
        title = entry.name,
    )
}
