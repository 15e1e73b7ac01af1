package unnamed

import androidx.compose.material3.SnackbarHostState

/**
 * Shows [message] through the shared [SnackbarHostState].
 */
class ToastShowTask(
    private val snackbar: SnackbarHostState,
    private val message: String,
) {
    suspend fun run() {
        // This suspends until the snackbar is dismissed.
        snackbar.showSnackbar(message)
    }
}
