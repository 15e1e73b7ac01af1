/*
 * Closes the seek preview provider when the owning Compose effect is disposed.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

internal class CloseableDisposable(private val seekProvider: SeekPreviewProvider) : DisposableEffectResult {
    override fun dispose() { seekProvider.close() }
}
