/*
 * Shows a message as a snackbar, suspending until it is dismissed.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState

internal suspend fun showToast(host: SnackbarHostState, message: String) {
    host.showSnackbar(message)
}
