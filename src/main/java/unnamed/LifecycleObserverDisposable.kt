/*
 * Effect cleanup that removes the observer from the owner's lifecycle when the effect leaves
 * composition or restarts.
 */
package unnamed

import androidx.lifecycle.LifecycleOwner
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver

class LifecycleObserverDisposable(private val owner: LifecycleOwner, private val observer: LifecycleObserver) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
