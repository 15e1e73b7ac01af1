/*
 * Cold wrapper: each collect call collects the SettingsData flow again, passing values through a
 * BooleanMapCollector bound to the caller.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразует поток SettingsData в поток флага enabled. */
class BooleanMappingFlow(
    private val flow: kotlinx.coroutines.flow.Flow<SettingsData>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(BooleanMapCollector(collector))
    }
}
