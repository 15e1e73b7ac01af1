/*
 * Shows a count message from a coroutine. A positive count fills the count string, for example a
 * count of 3 formats that number into it, while zero or a negative count uses the zero-count
 * string.
 */
package unnamed

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

class ShowSnackbarCoroutine(
    private val snackbarHost: SnackbarHostState,
    private val count: Int,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    suspend fun show() {
        val message = if (count > 0) {
            context.getString(ResourceIds.countMessage, count)
        } else {
            context.getString(ResourceIds.zeroCountMessage)
        }
        snackbarHost.showSnackbar(message)
    }

    override suspend fun invoke(scope: CoroutineScope) = show()
}
