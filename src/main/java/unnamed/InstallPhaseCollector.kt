/*
 * Tracks the phase from download progress, publishes it as installPhase, and re-runs a non-blank
 * query when the phase turns INSTALLED.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InstallPhaseCollector(
    private val lastPhase: ErrorRef<DownloadPhase?>,
    private val viewModel: SearchViewModel,
) : FlowCollector<DownloadProgress> {
        override suspend fun emit(value: DownloadProgress) {
            val prev = lastPhase.value
            val justInstalled = prev != DownloadPhase.INSTALLED &&
                                value.phase == DownloadPhase.INSTALLED
            // Updated before publishing, so a repeated INSTALLED emission compares equal and
            // triggers nothing.
            lastPhase.value = value.phase
            viewModel.state.update { it.copy(installPhase = value.phase) }
            if (justInstalled && viewModel.state.value.query.isNotBlank()) {
                viewModel.triggerSearch()
            }
        }
}
