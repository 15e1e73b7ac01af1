/*
 * Shows the given message as a snackbar, suspending until the snackbar is dismissed.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState

internal class ShowFactSnackbarJob(private val snackbarHostState: SnackbarHostState, private val message: String) {
    suspend fun run() {
        snackbarHostState.showSnackbar(message)
    }
}
