/*
 * Turns each ScaleMeasure into whether TINYCLIP_IMAGE_SEARCH is enabled and emits that flag
 * downstream.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class TinyClipFlagCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ScaleMeasure> {
    override suspend fun emit(value: ScaleMeasure) {
        collector.emit(value.isEnabled(ModelId.TINYCLIP_IMAGE_SEARCH))
    }
}
