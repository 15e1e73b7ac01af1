/*
 * Publishes each streamed result list for one search generation and drops emissions once a newer
 * generation exists. Unlike RestartSearchJob, it leaves isSearching untouched.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ResultsFlowCollector(
    private val generation: Long,
    private val viewModel: SearchViewModel,
) : FlowCollector<List<FileEntry>> {
        override suspend fun emit(value: List<FileEntry>) {
            if (generation != viewModel.generation) return
            viewModel.results = value
            viewModel._uiState.update {
                it.copy(
                    results    = viewModel.applyFilters(value, it.categories),
                )
            }
        }
    }
