/*
 * Turns download phases into index actions: INSTALLED ensures the index when search is ready,
 * NOT_INSTALLED and UNSUPPORTED may reset the status, and other phases do nothing.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class InstallStateCollector(
    private val engine: SemanticSearchEngine
) : FlowCollector<DownloadPhase> {
    override suspend fun emit(value: DownloadPhase) {
        when (value) {
            DownloadPhase.INSTALLED -> {
                if (engine.isSearchReady()) {
                    engine.ensureIndexed()
                }
            }

            DownloadPhase.NOT_INSTALLED, DownloadPhase.UNSUPPORTED -> {
                // A saved index file keeps its current status, so only a missing index resets to
                // defaults.
                if (!engine.indexFile.exists()) {
                    engine.mutableState.value = IndexStatus()
                }
            }

            else -> {}
        }
    }
}
