package unnamed

import kotlinx.coroutines.flow.SharingStarted
import kotlin.time.Duration

/**
 * Sharing strategy active while there are subscribers, with both timeouts taken in whole milliseconds.
 */
fun SharingStarted.Companion.whileSubscribed(
    stopTimeout: Duration,
    replayExpiration: Duration
): SharingStarted = WhileSubscribed(
    stopTimeout.inWholeMilliseconds,
    replayExpiration.inWholeMilliseconds
)
