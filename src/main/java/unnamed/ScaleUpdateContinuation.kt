/*
 * Applies one progress fraction and message to Compose state; EnhanceProgressCallback runs it on
 * the main dispatcher.
 */
package unnamed

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

class ScaleUpdateContinuation(
    private val fraction: Float,
    private val message: String,
    private val progress: MutableFloatState,
    private val status: MutableState<String?>,
) {
    fun run() {
        progress.floatValue = fraction
        status.value = message
    }
}
