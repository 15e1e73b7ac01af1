package unnamed

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Передаёт значение и текст состояния улучшения в состояние экрана на главном потоке.
 */
internal class EnhanceStateCollector(
    internal val scale: MutableFloatState,
    internal val statusText: MutableState<String>
) {
    suspend fun collect(value: Float, text: String) {
        // Compose state is written on the main thread. Immediate skips redispatch when already
        // there.
        withContext(Dispatchers.Main.immediate) {
            scale.floatValue = value
            statusText.value = text
        }
    }
}
