/*
 * Applies semantic-mode toggles to view model state and re-runs a typed query when the value
 * really changes.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SemanticToggleCollector(
    private val viewModel: SearchViewModel,
) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            // Read before the update, so emitting true while already true leaves prev equal and
            // skips the search.
            val prev = viewModel.state.value.semanticEnabled
            viewModel.state.update { it.copy(semanticEnabled = value) }
            // Re-run the active query only when semantic mode actually changes.
            if (prev != value && viewModel.state.value.query.isNotBlank()) {
                viewModel.triggerSearch()
            }
        }
}
