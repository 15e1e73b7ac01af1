/*
 * Cleanup result for a disposable effect that closes the asset loader on disposal; a null loader
 * makes disposal do nothing.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

internal class ResourceDisposer(private val loader: ZipWebAssetLoader?) : DisposableEffectResult {
    override fun dispose() {
        loader?.close()
    }
}
