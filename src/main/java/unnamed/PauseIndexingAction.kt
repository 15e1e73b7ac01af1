/*
 * Stops a running indexing job and publishes a paused status that keeps its progress counts.
 */
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.withLock

suspend fun pauseIndexingAction(
    job: Job,
    engine: SemanticSearchEngine
) {
    // Waiting for the job to end before saving keeps it from changing records after the save.
    job.cancelAndJoin()
    engine.saveRecordsEntry()
    val recordsSize = engine.mutex.withLock {
        engine.records.size
    }
    // Total and indexed counts carry over from the current status, so progress shows where
    // indexing stopped.
    engine.mutableState.value = IndexStatus(
        indexingState = IndexingState.PAUSED,
        totalCount = engine.mutableState.value.totalCount,
        indexedCount = engine.mutableState.value.indexedCount,
        recordCount = recordsSize,
        error = "Indexing paused. Completed embeddings are saved."
    )
}
