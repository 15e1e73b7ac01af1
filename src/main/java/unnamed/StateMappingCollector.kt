/*
 * Forwards each download progress value downstream as its phase only.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class StateMappingCollector(
    private val collector: FlowCollector<DownloadPhase>
) : FlowCollector<DownloadProgress> {
    override suspend fun emit(value: DownloadProgress) {
        collector.emit(value.phase)
    }
}
