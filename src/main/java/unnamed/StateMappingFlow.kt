/*
 * Cold wrapper: each collect call collects the upstream flow again through a StateMapCollector
 * bound to the caller's collector.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразует поток DownloadProgress в поток его фаз. */
class StateMappingFlow(
    private val flow: Flow<DownloadProgress>,
) : Flow<DownloadPhase> {
    override suspend fun collect(collector: FlowCollector<DownloadPhase>) {
        flow.collect(StateMapCollector(collector))
    }
}
