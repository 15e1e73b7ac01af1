/*
 * DisposableEffect result that removes the observer from the holder's lifecycle on disposal.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

class LifecycleObserverDisposable(
    private val holder: LifecycleHolder,
    private val observer: androidx.lifecycle.k,
) : DisposableEffectResult {
    override fun dispose() {
        holder.lifecycle.removeObserver(observer)
    }
}
