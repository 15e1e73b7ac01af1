/*
 * Shows message in a snackbar, suspending until that snackbar is dismissed.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState

suspend fun PdfToastTask(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
