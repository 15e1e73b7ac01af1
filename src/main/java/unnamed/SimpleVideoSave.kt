/*
 * Runs a caller-supplied processing step through a temp file named from the extension. It mirrors
 * the step's percent progress into Compose state, then reports "Saved" or the failure message.
 */
package unnamed

import android.net.Uri
import androidx.compose.runtime.MutableState

private suspend fun SimpleVideoSave(context: android.content.Context, uri: Uri, ext: String, setResultText: (String) -> Unit, isBusy: MutableState<Boolean>, busyProgress: MutableState<Int?>, process: suspend (android.content.Context, Uri, String, (Int) -> Unit) -> Result<Unit>, input: Uri) {
    isBusy.value = true
    busyProgress.value = 0
    val result = exportViaTempFile(context, uri, "out.$ext") { outputFile ->
        process(context, input, outputFile) { percent -> busyProgress.value = percent }
    }

    isBusy.value = false
    busyProgress.value = null
    setResultText(result.fold(
        onSuccess = { "Saved" },
        onFailure = { it.message ?: "Failed" }
    ))
}
