package unnamed

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun ResolutionSave(context: android.content.Context, uri: Uri, setResultText: (String) -> Unit, isBusy: MutableState<Boolean>, busyProgress: MutableState<Int?>, input: Uri, targetHeight: MutableIntState) {
    isBusy.value = true
    busyProgress.value = 0
    // targetHeight is read when the resize starts, and read again for the success label once the
    // export returns.
    val result = exportViaTempFile(context, uri, "out.mp4") { outputFile ->
        MediaEditor.changeResolution(context, input, outputFile, targetHeight.intValue) { percent ->
            busyProgress.value = percent
        }
    }

    isBusy.value = false
    // Null, not 0, clears the progress value once the export has finished.
    busyProgress.value = null
    setResultText(result.fold(
        onSuccess = { "Saved at ${targetHeight.intValue}p" },
        onFailure = { it.message ?: "Failed" }
    ))
}
