package unnamed

import androidx.compose.material3.SnackbarHostState

// Shows the message in the screen's snackbar host.
private class ToastShowTask(
    private val snackbarHostState: SnackbarHostState,
    private val message: String,
) {
    suspend fun run() {
        // Suspends until the snackbar is dismissed or times out.
        snackbarHostState.showSnackbar(message)
    }
}
