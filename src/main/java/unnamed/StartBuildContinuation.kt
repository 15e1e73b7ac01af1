package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock

/** Под indexMutex сбрасывает buildJob движка, если он всё ещё указывает на эту задачу. */
class StartBuildContinuation(
    private val engine: ImageSemanticSearchEngine,
    private val buildJob: Job,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The identity check keeps a newer build job from being cleared when an older one
        // finishes.
        engine.indexMutex.withLock { if (engine.buildJob === buildJob) engine.buildJob = null }
    }
}
