/*
 * Each collect subscribes to the upstream progress flow anew and forwards only each item's phase.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InstallStateFlow(
    private val upstream: Flow<DownloadProgress>
) : Flow<DownloadPhase> {
    override suspend fun collect(collector: FlowCollector<DownloadPhase>) {
        upstream.collect(StateMappingCollector(collector))
    }
}
