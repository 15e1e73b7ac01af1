/*
 * Compose effect result whose dispose releases the bitmap through the ref counter only if it was
 * adopted.
 */
package unnamed

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

class BitmapDisposable(
    private val adopted: Boolean,
    private val refCounter: BitmapRefCounter,
    private val bitmap: Bitmap,
) : DisposableEffectResult {
    override fun dispose() {
        if (adopted) {
            refCounter.release(bitmap)
        }
    }
}
