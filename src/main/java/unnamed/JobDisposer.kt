/*
 * Compose disposal result that cancels the job currently held in jobRef; it does nothing when that
 * is null.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class JobDisposer(private val jobRef: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        jobRef.value?.cancel()
    }
}
