/*
 * Two Compose disposable-effect results that tear down screen state when their effect leaves
 * composition. One cancels the processing job and clears both bitmaps. The other bumps a
 * generation counter, disables the ref counter, cancels three jobs and hands its bitmaps back to
 * the ref counter.
 */
package unnamed

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

// Cancels the running job and drops both bitmap references when the effect is disposed.
class BitmapCleanupEffect(
    private val processingJobHolder: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val portraitBitmapHolder: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val cutoutBitmapHolder: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
) : DisposableEffectResult {
    override fun dispose() {
        processingJobHolder.value?.cancel()
        portraitBitmapHolder.value = null
        cutoutBitmapHolder.value = null
    }
}

// The image enhancer's cleanup: stops its decode, enhance and save jobs and releases its bitmaps.
class EnhancerCleanupEffect(
    private val refCounter: BitmapRefCounter,
    private val sourceJob: MutableState<Job?>,
    private val enhanceJob: MutableState<Job?>,
    private val saveJob: MutableState<Job?>,
    private val resultBitmap: MutableState<Bitmap?>,
    private val enhancedImage: MutableState<EnhancedResult?>,
    private val previewImage: MutableState<EnhancedResult?>,
    private val generation: MutableLongState,
) : DisposableEffectResult {
    override fun dispose() {
        // The counter is bumped before anything else, so any generation value read earlier no
        // longer equals the current one.
        generation.longValue = generation.longValue + 1L
        refCounter.disable()
        sourceJob.value?.cancel()
        enhanceJob.value?.cancel()
        saveJob.value?.cancel()

        // Values are captured before the holders are nulled so each bitmap can still be passed to
        // the ref counter after the state stops pointing at it.
        val displayed = resultBitmap.value
        val enhancedValue = enhancedImage.value
        val preview = previewImage.value

        resultBitmap.value = null
        enhancedImage.value = null
        previewImage.value = null
        // Release runs once per holder, including with null when a holder was empty.
        refCounter.release(displayed)
        refCounter.release(enhancedValue?.bitmap)
        refCounter.release(preview?.bitmap)
    }
}
