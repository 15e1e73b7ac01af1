/*
 * Passes each settings value downstream as its semanticSearchEnabled flag only.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ReadyStateMappingCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<SettingsData> {
    override suspend fun emit(value: SettingsData) {
        collector.emit(value.semanticSearchEnabled)
    }
}
