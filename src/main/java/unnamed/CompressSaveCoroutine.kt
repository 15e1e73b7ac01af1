/*
 * Compresses the input video and saves it to the chosen uri, mirroring the work in Compose state.
 * Running and progress are set before the export and cleared after it, and onDone then receives
 * either an error message or a success text.
 */
package unnamed

import androidx.compose.runtime.MutableLongState

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CompressSaveCoroutine(
    private val context: Context,
    private val uri: Uri,
    private val onDone: (String) -> Unit,
    private val running: MutableState<Boolean>,
    private val progress: MutableState<Int?>,
    private val infoState: MutableState<MediaEditor.Info?>,
    private val inputUri: Uri,
    private val statusState: MutableState<MediaEditor.Status>,
    private val durationState: MutableLongState,
) {
    suspend fun run()
    {
        running.value = true
        progress.value = 0
        // Reuse the info read when picking, otherwise read it off the main thread
        val info = infoState.value ?: withContext(Dispatchers.IO) {
            MediaEditor.readInfo(context, inputUri)
        }
        // The status value at this moment decides the bitrate and resolution used.
        val params = MediaEditor.buildParams(info, statusState.value)
        // exportViaTempFile yields a Result; compress writes into the target it hands over as it.
        val result = exportViaTempFile(context, uri, "out.mp4") {
            MediaEditor.compress(context, inputUri, it, params.bitrate, params.resolution) {
                // Each percentage that compress reports is written straight into progress.
                progress.value = it
            }
        }
        running.value = false
        progress.value = null
        // A failure with a null message falls back to "Failed"; any success reports "Compressed &
        // saved".
        onDone(result.exceptionOrNull()?.let { it.message ?: "Failed" } ?: "Compressed & saved")
    }
}
