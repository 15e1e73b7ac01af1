package unnamed

import kotlinx.coroutines.flow.FlowCollector

class BooleanMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<SettingsData> {
    override suspend fun emit(value: SettingsData) {
        // Only the semantic-search flag is passed on; other settings are dropped.
        collector.emit(value.semanticSearchEnabled)
    }
}
