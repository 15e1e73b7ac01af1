package unnamed

import kotlinx.coroutines.flow.FlowCollector

class BooleanMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<SettingsData> {
    override suspend fun emit(value: SettingsData) {
        // Only the enabled field is passed on; other settings are dropped.
        collector.emit(value.enabled)
    }
}
