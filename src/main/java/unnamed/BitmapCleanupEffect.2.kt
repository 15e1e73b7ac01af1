package unnamed

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class BitmapCleanupEffect(
    private val refCounter: EnhancerBitmapOwner,
    private val sourceJob: MutableState<Job?>,
    private val enhanceJob: MutableState<Job?>,
    private val saveJob: MutableState<Job?>,
    private val resultBitmap: MutableState<Bitmap?>,
    private val enhancedImage: MutableState<EnhancedImage?>,
    private val previewImage: MutableState<EnhancedImage?>,
    private val generation: MutableLongState,
) : DisposableEffectResult {
    /**
     * Bumping generation first means any decode still running sees a stale token and skips every
     * state write.
     */
    override fun dispose() {
        generation.longValue = generation.longValue + 1L
        refCounter.disable()
        sourceJob.value?.cancel()
        enhanceJob.value?.cancel()
        saveJob.value?.cancel()

        val displayed = resultBitmap.value
        val enhancedValue = enhancedImage.value
        val preview = previewImage.value

        // The holders are cleared before their bitmaps are handed back to refCounter, so nothing
        // composed afterwards can reach them.
        resultBitmap.value = null
        enhancedImage.value = null
        previewImage.value = null
        refCounter.release(displayed)
        refCounter.release(enhancedValue?.bitmap())
        refCounter.release(preview?.bitmap())
    }
}
