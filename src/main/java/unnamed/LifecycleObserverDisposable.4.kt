package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.k

/** Removes [observer] from the lifecycle of [holder] on Compose disposal. */
private class LifecycleObserverDisposable(
    private val holder: LifecycleHolder,
    private val observer: k,
) : DisposableEffectResult {

    override fun dispose() {
        // Only the observer is removed; the lifecycle of holder is left as is.
        holder.lifecycle.removeObserver(observer)
    }
}
