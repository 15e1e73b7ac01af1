/*
 * Reacts to each boolean: true ensures the index, but only once the model is ready, and false
 * restarts indexing.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class IndexingFlagCollector(
    private val engine: SemanticSearchEngine
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && engine.modelManager.isReady()) {
            engine.ensureIndexed()
        }
        if (!value) {
            engine.restartIndexing()
        }
    }
}
