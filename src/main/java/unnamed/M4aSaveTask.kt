/*
 * Converts the input audio to AAC via AudioTools, saves it to output, and reports a status string
 * through onDone while Compose state shows busy and progress.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Converts and saves the file to .m4a. */
internal class M4aSaveTask(
    private val context: Context,
    private val output: Uri,
    private val input: Uri,
    private val savingState: MutableState<Boolean>,
    private val progressState: MutableState<Int?>,
    private val onDone: (String) -> Unit,
) {
    suspend fun run() {
        savingState.value = true
        // Starting at 0 lets progress show before the converter's first percent callback arrives.
        progressState.value = 0
        val result = exportViaTempFile(context, output, "out.m4a") { tmp ->
            AudioTools.convertToAac(
                context = context,
                input = input,
                outputPath = tmp,
                onProgress = { percent -> progressState.value = percent },
            )
        }
        savingState.value = false
        progressState.value = null
        val err = result.exceptionOrNull()
        // A failure whose exception has a null message, for example, yields "Failed".
        onDone(if (err == null) "Saved .m4a" else err.message ?: "Failed")
    }
}
