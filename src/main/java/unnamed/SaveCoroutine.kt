/*
 * Saves an enhanced result as a new PNG through PngWriteCoroutine and reports the outcome in
 * status or error state. Whatever the outcome, cancellation included, it then releases the
 * result's bitmap and clears the saving flag and the save job.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class SaveCoroutine(
    private val enhanced: EnhancedResult,
    private val refCounter: BitmapRefCounter,
    private val enhancedState: MutableState<EnhancedResult?>,
    private val context: Context,
    private val uri: Uri,
    private val statusMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val saveJob: MutableState<Job?>,
) {
    private fun finish() {
        refCounter.release(enhanced.bitmap)
        saving.value = false
        saveJob.value = null
    }

    suspend fun run() {
        // This is an identity check, so the shown result is cleared only while it is still this
        // object and not a newer one set in the meantime.
        if (enhancedState.value === enhanced) {
            enhancedState.value = null
        }
        try {
            withContext(Dispatchers.IO) {
                PngWriteCoroutine(context, uri, enhanced).run()
            }
            // Runs after withContext returns, back on the caller's dispatcher.
            statusMessage.value =
                "Saved a new ${enhanced.scale.label} enhanced PNG. The source image was not changed."
        } catch (error: CancellationException) {
            throw error
        } catch (throwable: Throwable) {
            errorMessage.value = throwable.message ?: "The enhanced image could not be saved."
        } finally {
            finish()
        }
    }
}
