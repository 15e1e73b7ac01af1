/*
 * Disposal result for a disposable effect: when the effect leaves composition or restarts, it
 * removes the observer from the holder's lifecycle.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver

private class LifecycleObserverDisposable(
    private val holder: LifecycleHolder,
    private val observer: LifecycleObserver,
) : DisposableEffectResult {
    override fun dispose() {
        holder.lifecycle.removeObserver(observer)
    }
}
