package unnamed

import kotlinx.coroutines.flow.Flow as SuspendFlow
import kotlinx.coroutines.flow.FlowCollector as FlowCollector2

class ModelReadyFlow(
    private val upstream: SuspendFlow<SettingsData>
) : SuspendFlow<Boolean> {
    override suspend fun collect(collector: FlowCollector2<Boolean>) {
        // Each settings value reaches the collector as its semanticSearchEnabled flag.
        upstream.collect(ModelReadyMappingCollector(collector))
    }
}
