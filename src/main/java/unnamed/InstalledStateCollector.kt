package unnamed

import kotlinx.coroutines.flow.FlowCollector

/**
 * Когда фаза загрузки становится INSTALLED и движок доступен, запускает ensureIndexed().
 */
class InstalledStateCollector(private val engine: ImageSemanticSearchEngine) : FlowCollector<DownloadPhase> {
    override suspend fun emit(value: DownloadPhase) {
        // Other phases are ignored, and indexing also waits until the engine reports itself
        // available.
        if (value == DownloadPhase.INSTALLED && engine.isAvailable()) engine.ensureIndexed()
    }
}
