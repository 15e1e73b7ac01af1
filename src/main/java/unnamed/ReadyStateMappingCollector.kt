package unnamed

import kotlinx.coroutines.flow.FlowCollector as FlowCollector2

class ReadyStateMappingCollector(
    private val collector: FlowCollector2<Boolean>
) : FlowCollector2<SettingsData> {
    override suspend fun emit(value: SettingsData) {
        collector.emit(value.semanticSearchEnabled)
    }
}
