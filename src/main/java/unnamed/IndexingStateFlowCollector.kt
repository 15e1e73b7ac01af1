/*
 * Applies the same transition check as IndexingStateCollector, but the progress goes into
 * secondaryIndexingProgress, and a non-blank query is searched again when this stream reaches
 * READY.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class IndexingStateFlowCollector(
    private val lastState: ErrorRef<IndexingState?>,
    private val viewModel: SearchViewModel,
) : FlowCollector<IndexingProgress> {
        override suspend fun emit(value: IndexingProgress) {
            val prev = lastState.value
            val justBecameReady = prev != IndexingState.READY && value.state == IndexingState.READY
            // Recorded on every emission, so only the first READY in a run triggers a search.
            lastState.value = value.state
            viewModel.state.update { it.copy(secondaryIndexingProgress = value) }
            if (justBecameReady && viewModel.state.value.query.isNotBlank()) {
                viewModel.triggerSearch()
            }
        }
}
