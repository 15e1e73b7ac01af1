package unnamed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shows [message] in the screen's snackbar host, launched in [scope]: showSnackbar suspends until
 * the message is dismissed. The returned Job lets a caller cancel it.
 * (Moved here from DualPaneScreen.kt, so the screens and the ToastForwarder callbacks share it.)
 */
fun toast(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String): Job {
    return scope.launch {
        snackbarHostState.showSnackbar(message)
    }
}
