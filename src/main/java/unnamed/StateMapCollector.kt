/*
 * Passes only the phase of each DownloadProgress on to the wrapped downstream collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class StateMapCollector(
    private val collector: FlowCollector<DownloadPhase>,
) : FlowCollector<DownloadProgress> {
    override suspend fun emit(value: DownloadProgress) {
        collector.emit(value.phase)
    }
}
