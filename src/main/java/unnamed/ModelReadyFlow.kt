/*
 * Each collect subscribes to the settings flow anew and emits each value's semanticSearchEnabled
 * flag.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModelReadyFlow(
    private val upstream: Flow<SettingsData>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ModelReadyMappingCollector(collector))
    }
}
