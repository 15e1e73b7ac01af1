package unnamed

import kotlinx.coroutines.flow.Flow as SuspendFlow
import kotlinx.coroutines.flow.FlowCollector as FlowCollector2

class InstallStateFlow(
    private val upstream: SuspendFlow<DownloadProgress>
) : SuspendFlow<DownloadPhase> {
    /**
     * Each upstream progress update is forwarded as its phase; repeated phases are not filtered.
     */
    override suspend fun collect(collector: FlowCollector2<DownloadPhase>) {
        upstream.collect(StateMappingCollector(collector))
    }
}
