/*
 * Renames an entry through fileOperations and reports the outcome as a snackbar message through
 * toast.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class RenameFileAction(
    private val appContainer: AppContainer,
    private val entry: FileEntry,
    private val label: String,
    private val viewModel: RecentsViewModel,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun run() {
        val result = appContainer.fileOperations.rename(entry.path, label)
        // On success, the confirmation with the new label comes first, then the view model
        // refreshes.
        if (result.isSuccess) {
            toast(scope, snackbarHostState, "Renamed to \"$label\"")
            viewModel.refresh(true)
        }
        // A failure falls back to fixed text when the exception has no message, and a success
        // result skips this block.
        result.onFailure { e ->
            toast(scope, snackbarHostState, e.message ?: "Rename failed")
        }
    }
}
