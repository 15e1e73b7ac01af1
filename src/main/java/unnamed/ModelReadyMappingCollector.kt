package unnamed

import kotlinx.coroutines.flow.FlowCollector as FlowCollector2

class ModelReadyMappingCollector(
    private val collector: FlowCollector2<Boolean>
) : FlowCollector2<SettingsData> {
    override suspend fun emit(value: SettingsData) {
        // Forwards only semanticSearchEnabled from each settings update, repeats included.
        collector.emit(value.semanticSearchEnabled)
    }
}
