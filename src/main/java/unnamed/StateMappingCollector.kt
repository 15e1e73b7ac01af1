package unnamed

import kotlinx.coroutines.flow.FlowCollector as FlowCollector2

class StateMappingCollector(
    private val collector: FlowCollector2<DownloadPhase>
) : FlowCollector2<DownloadProgress> {
    override suspend fun emit(value: DownloadProgress) {
        // Only the phase is passed on; the other progress fields are dropped.
        collector.emit(value.phase)
    }
}
