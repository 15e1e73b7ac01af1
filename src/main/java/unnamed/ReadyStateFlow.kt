package unnamed

import kotlinx.coroutines.flow.Flow as SuspendFlow
import kotlinx.coroutines.flow.FlowCollector as FlowCollector2

class ReadyStateFlow(
    private val upstream: SuspendFlow<SettingsData>
) : SuspendFlow<Boolean> {
    override suspend fun collect(collector: FlowCollector2<Boolean>) {
        upstream.collect(ReadyStateMappingCollector(collector))
    }
}
