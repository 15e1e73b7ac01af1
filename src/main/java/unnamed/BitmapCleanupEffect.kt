package unnamed

import androidx.compose.runtime.DisposableEffectResult

// Cancels the running job and drops both bitmap references when the effect is disposed.
class BitmapCleanupEffect(
    private val processingJobHolder: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val portraitBitmapHolder: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val cutoutBitmapHolder: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancels before clearing, so the running job is told to stop before the bitmaps are
        // dropped; a null job is skipped.
        processingJobHolder.value?.cancel()
        portraitBitmapHolder.value = null
        cutoutBitmapHolder.value = null
    }
}
