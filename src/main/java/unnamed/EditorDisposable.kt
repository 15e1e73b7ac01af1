/*
 * The editor's teardown runs in a fixed order on dispose: bump both counters, disable the ref
 * counter, close the vision pipeline, cancel both jobs, then clear the three bitmap states and
 * release their bitmaps.
 */
package unnamed

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

// Invalidates pending work, cancels running jobs and releases every bitmap held by the editor
fun DisposableEffectScope.disposeEditor(
    refCounter: BitmapRefCounter,
    container: AppContainer,
    loadJob: MutableState<Job?>,
    processingJob: MutableState<Job?>,
    bitmapState: MutableState<Bitmap?>,
    originalBitmapState: MutableState<Bitmap?>,
    processedBitmapState: MutableState<Bitmap?>,
    sessionCounter: MutableLongState,
    timestampCounter: MutableLongState,
): DisposableEffectResult = onDispose {
            sessionCounter.value++
            timestampCounter.value++
            refCounter.disable()
            container.visionPipeline.close()
            loadJob.value?.cancel()
            processingJob.value?.cancel()
            // Each bitmap is read into a local before its state is nulled, so the release calls
            // below still hold the references.
            val displayedBitmap = bitmapState.value
            val originalBitmap = originalBitmapState.value
            val processedBitmap = processedBitmapState.value
            bitmapState.value = null
            originalBitmapState.value = null
            processedBitmapState.value = null
            // Release comes after clearing, so no state still exposes a bitmap while it is being
            // released.
            refCounter.release(displayedBitmap)
            refCounter.release(originalBitmap)
            refCounter.release(processedBitmap)
        }
