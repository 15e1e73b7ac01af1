package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Save-to-disk job of the upscale tool: upscales the picked image by the
 * [upscaleScale] factor and writes the result to the chosen file. On success it
 * posts a confirmation message; failures post their message instead, or "Failed"
 * when they carry none.
 */
internal suspend fun upscaleSaveJob(
    context: Context,
    uri: Uri,
    outputUri: Uri,
    onMessage: (String) -> Unit,
    processing: MutableState<Boolean>,
    outputFormat: MutableState<ImageFormat>,
    outputQuality: MutableIntState,
    upscaleScale: MutableIntState,
) {
    // The flag is raised before the suspending save so the busy state covers the whole upscale.
    processing.value = true
    val scale = upscaleScale.intValue
    val result = ImageTools.upscale(
        context,
        uri,
        outputUri,
        outputFormat.value,
        outputQuality.intValue,
        scale,
    )
    processing.value = false
    val error = result.exceptionOrNull()
    // The scale read before the save is shown, so this matches the factor used for the saved image.
    onMessage(
        if (error == null) "Upscaled ${scale}× and saved"
        else error.message ?: "Failed"
    )
}
