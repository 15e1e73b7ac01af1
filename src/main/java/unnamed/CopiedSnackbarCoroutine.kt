package unnamed

import androidx.compose.material3.SnackbarHostState

/**
 * Suspend body that shows a fixed "Copied" snackbar after audio to text copied its transcript.
 */
class CopiedSnackbarCoroutine(
    private val snackbar: SnackbarHostState,
) {
    suspend fun run() {
        snackbar.showSnackbar("Copied")
    }
}
