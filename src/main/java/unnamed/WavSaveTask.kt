/*
 * Converts the audio at uri to WAV via AudioTools and saves it to outputUri, with saving and
 * progress state marking the run and onDone receiving the status.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Converts the audio to .wav and saves it.
 */
internal class WavSaveTask(
    private val context: Context,
    private val uri: Uri,
    private val outputUri: Uri,
    private val savingState: MutableState<Boolean>,
    private val progressState: MutableState<Int?>,
    private val onDone: (String) -> Unit,
) {
    suspend fun run() {
        savingState.value = true
        progressState.value = 0
        val result = exportViaTempFile(context, outputUri, "out.wav") { tmp ->
            AudioTools.toWav(
                context = context,
                input = uri,
                outputPath = tmp,
                onProgress = { percent -> progressState.value = percent },
            )
        }
        savingState.value = false
        // null, not 0, marks that no export is running.
        progressState.value = null
        val err = result.exceptionOrNull()
        // On success the text is "Saved .wav"; an exception with no message gives "Failed".
        onDone(if (err == null) "Saved .wav" else err.message ?: "Failed")
    }
}
