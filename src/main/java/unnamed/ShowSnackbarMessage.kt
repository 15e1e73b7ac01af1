/*
 * Shows a plain snackbar with the default duration and suspends until it closes.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(
    snackbar: SnackbarHostState,
    message: String,
) {
    snackbar.showSnackbar(message)
}
