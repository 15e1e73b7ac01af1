/*
 * String callback that binds a coroutine scope and snackbar host state once, then routes each
 * incoming message through toast with them.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class ToastForwarderD(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(message: String) {
        toast(scope, snackbarHostState, message)
    }
}
