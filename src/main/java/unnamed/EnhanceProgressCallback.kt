/*
 * Progress reporter callable from any thread: invoke switches to Dispatchers.Main.immediate, which
 * skips redispatch when already on the main thread, and then writes the fraction and message.
 */
package unnamed

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EnhanceProgressCallback(
    private val progress: MutableFloatState,
    private val status: MutableState<String?>,
) {
    suspend operator fun invoke(scale: Float, message: String) {
        withContext(Dispatchers.Main.immediate) {
            ScaleUpdateContinuation(scale, message, progress, status).run()
        }
    }
}
