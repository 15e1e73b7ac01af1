/*
 * Mirrors each download progress emission into the view model's state, keeping only its phase as
 * downloadPhase.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DownloadProgressCollector(
    private val viewModel: SearchViewModel,
) : FlowCollector<DownloadProgress> {
        override suspend fun emit(value: DownloadProgress) {
            viewModel.state.update { it.copy(downloadPhase = value.phase) }
        }
}
