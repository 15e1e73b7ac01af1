package unnamed

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun ResolutionSave(context: android.content.Context, uri: Uri, setResultText: (String) -> Unit, isBusy: MutableState<Boolean>, busyProgress: MutableState<Int?>, input: Uri, targetHeight: MutableIntState) {
    isBusy.value = true
    busyProgress.value = 0
    // targetHeight is read once when the resize starts, and that value is used for the success label
    // once the export returns.
    val height = targetHeight.intValue
    val result = exportViaTempFile(context, uri, "out.mp4") { outputFile ->
        MediaEditor.changeResolution(context, input, outputFile, height) { percent ->
            busyProgress.value = percent
        }
    }

    isBusy.value = false
    // Null, not 0, clears the progress value once the export has finished.
    busyProgress.value = null
    setResultText(result.fold(
        onSuccess = { "Saved at ${height}p" },
        onFailure = { it.message ?: "Failed" }
    ))
}
