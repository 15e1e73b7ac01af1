/*
 * Calls the block once with the given scope and clock, suspending until it returns.
 */
package unnamed

import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.CoroutineScope

suspend fun recompositionRunnerJob(
    scope: CoroutineScope,
    clock: MonotonicFrameClock,
    block: suspend (CoroutineScope, MonotonicFrameClock) -> Unit,
) {
    block(scope, clock)
}
