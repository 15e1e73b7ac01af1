/*
 * Copies each indexing progress update into view model state as indexingProgress, and re-runs a
 * non-blank query once indexing reaches READY.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class IndexingStateCollector(
    private val lastState: ErrorRef<IndexingState?>,
    private val viewModel: SearchViewModel,
) : FlowCollector<IndexingProgress> {
        override suspend fun emit(value: IndexingProgress) {
            val prev = lastState.value
            // Trigger a search when indexing transitions to READY if there's an active query.
            val justBecameReady = prev != IndexingState.READY && value.state == IndexingState.READY
            lastState.value = value.state
            viewModel.state.update { it.copy(indexingProgress = value) }
            if (justBecameReady && viewModel.state.value.query.isNotBlank()) {
                viewModel.triggerSearch()
            }
        }
}
