package unnamed

import kotlinx.coroutines.flow.FlowCollector

/**
 * Сохраняет флаг включения в enabledState; при включении и готовой модели запускает ensureIndexed(),
 * при выключении вызывает deactivate().
 */
class BooleanFlowCollector(private val engine: ImageSemanticSearchEngine) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The flag is stored first, even when nothing else follows.
        engine.enabledState.value = value
        // Enabling before the model is ready only records the flag; indexing waits.
        if (value && engine.modelManager.isReady()) engine.ensureIndexed()
        else if (!value) engine.deactivate()
    }
}
