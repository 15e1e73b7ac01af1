/*
 * Cold wrapper: each collect call collects the ScaleMeasure flow again through a
 * TinyClipFlagCollector bound to the caller.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Преобразует поток ScaleMeasure во флаг isEnabled(TINYCLIP_IMAGE_SEARCH). */
class TinyClipFlagFlow(
    private val flow: Flow<ScaleMeasure>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(TinyClipFlagCollector(collector))
    }
}
