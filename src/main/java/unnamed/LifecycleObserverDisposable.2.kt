/*
 * Removes the given observer from the owner's lifecycle when the Compose effect is disposed, so it
 * stops receiving lifecycle events.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleState: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleState.lifecycle.removeObserver(lifecycleObserver)
    }
}
