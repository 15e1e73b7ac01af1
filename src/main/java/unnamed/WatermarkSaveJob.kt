package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Save-to-disk job of the watermark tool: stamps the current watermark text and
 * opacity onto the picked image, and writes the result to the chosen file. On
 * success it posts a confirmation message; failures post their message instead,
 * or "Failed" when they carry none.
 */
internal suspend fun watermarkSaveJob(
    context: Context,
    uri: Uri,
    outputUri: Uri,
    onMessage: (String) -> Unit,
    processing: MutableState<Boolean>,
    outputFormat: MutableState<ImageFormat>,
    outputQuality: MutableIntState,
    watermarkText: MutableState<String>,
    watermarkOpacity: MutableIntState,
) {
    // The flag is raised before the suspending save so the busy state covers the whole write.
    processing.value = true
    // Text and opacity are read once here; edits made during the save do not affect this file.
    val result = ImageTools.watermark(
        context,
        uri,
        outputUri,
        outputFormat.value,
        outputQuality.intValue,
        watermarkText.value,
        watermarkOpacity.intValue,
    )
    // The flag is cleared before the message is posted.
    processing.value = false
    val error = result.exceptionOrNull()
    onMessage(if (error == null) "Watermarked image saved" else error.message ?: "Failed")
}
