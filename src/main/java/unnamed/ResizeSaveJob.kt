package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Save-to-disk job of the resize tool: resizes the picked image to the target
 * width/height text fields and writes the result to the chosen file. On success
 * it posts a confirmation message; failures post their message instead, or
 * "Failed" when they carry none. Text that is not a number counts as 0.
 */
internal suspend fun resizeSaveJob(
    context: Context,
    uri: Uri,
    outputUri: Uri,
    onMessage: (String) -> Unit,
    processing: MutableState<Boolean>,
    resizeWidth: MutableState<String>,
    resizeHeight: MutableState<String>,
    outputFormat: MutableState<ImageFormat>,
    outputQuality: MutableIntState,
) {
    processing.value = true
    // Empty or non-numeric text becomes 0, e.g. "12a" gives 0.
    val width = resizeWidth.value.toIntOrNull() ?: 0
    // Both sizes are parsed once, so the message reports exactly the values passed to resize.
    val height = resizeHeight.value.toIntOrNull() ?: 0
    val result = ImageTools.resize(
        context,
        uri,
        outputUri,
        outputFormat.value,
        outputQuality.intValue,
        width,
        height,
    )
    processing.value = false
    val error = result.exceptionOrNull()
    // A blank height shows as 0 here, e.g. "Resized to 800×0".
    onMessage(if (error == null) "Resized to ${width}×${height}" else error.message ?: "Failed")
}
