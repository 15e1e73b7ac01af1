/*
 * Effect cleanup that sets the job queue's flag back to false on disposal.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

class ResetFlagDisposable(private val container: AppContainer) : DisposableEffectResult {
    override fun dispose() {
        container.jobQueue.flag.value = false
    }
}
