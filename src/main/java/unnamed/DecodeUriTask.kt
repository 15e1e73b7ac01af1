/*
 * Decodes an image from a content URI and, if the task's token still matches the current
 * generation, hands the bitmap to the ref counter and publishes it as the new source. The previous
 * source and enhanced bitmaps are released once replaced. Failures go to errorMessage. Only the
 * task of the current generation clears busy and job.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import java.io.InputStream
import kotlin.coroutines.coroutineContext

class DecodeUriTask(
    private val token: Long,
    private val refCounter: BitmapRefCounter,
    private val context: Context,
    private val uri: Uri,
    private val generation: MutableLongState,
    private val sourceBitmap: MutableState<Bitmap?>,
    private val enhancedImage: MutableState<EnhancedResult?>,
    private val progress: MutableFloatState,
    private val statusMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val job: MutableState<Job?>,
) {
    private fun openInputStream(context: Context, uri: Uri): InputStream? {
        return context.contentResolver.openInputStream(uri)
    }

    suspend fun run() {
        var displayed: Bitmap? = null
        try {
            // displayed holds the decoded bitmap until ownership passes, so a cancellation or
            // stale-token exit below leaves it for the finally block to recycle.
            displayed = decodeBounded { openInputStream(context, uri) }
            coroutineContext.ensureActive()
            // A newer load bumps generation, so a mismatched token means this result is stale and
            // is dropped.
            if (token != generation.longValue) {
                return
            }
            val decoded = checkNotNull(displayed)
            val adopted = refCounter.adopt(decoded)
            // Once offered to refCounter, the bitmap is no longer recycled here.
            displayed = null
            if (!adopted) {
                return
            }
            // Each new value is published before the old bitmap is released, so the state never
            // points at a released bitmap.
            val oldSource = sourceBitmap.value
            sourceBitmap.value = decoded
            refCounter.release(oldSource)
            val oldEnhanced = enhancedImage.value
            enhancedImage.value = null
            refCounter.release(oldEnhanced?.bitmap)
            progress.floatValue = 0f
            statusMessage.value =
                "Ready · ${decoded.width}×${decoded.height}. The original will not be overwritten."
        } catch (error: CancellationException) {
            // Rethrown so the generic catch below does not swallow cancellation.
            throw error
        } catch (throwable: Throwable) {
            if (token == generation.longValue) {
                errorMessage.value = throwable.message ?: "The image could not be decoded."
            }
        } finally {
            if (displayed != null && !displayed.isRecycled) {
                displayed.recycle()
            }
            // Guarded so an older task finishing late cannot clear the busy flag or job of a newer
            // one.
            if (token == generation.longValue) {
                busy.value = false
                job.value = null
            }
        }
    }
}
