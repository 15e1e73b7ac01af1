package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Save-to-disk job of the remove-metadata tool: writes a copy of the picked image
 * without metadata to the chosen file. On success it posts a confirmation message;
 * failures post their message instead, or "Failed" when they carry none.
 */
internal suspend fun removeMetadataSaveJob(
    context: Context,
    uri: Uri,
    outputUri: Uri,
    onMessage: (String) -> Unit,
    processing: MutableState<Boolean>,
    outputFormat: MutableState<ImageFormat>,
    outputQuality: MutableIntState,
) {
    // The flag is raised before the suspending save so the busy state covers the whole write.
    processing.value = true
    val result = ImageTools.removeMetadata(
        context,
        uri,
        outputUri,
        outputFormat.value,
        outputQuality.intValue,
    )
    // The flag is cleared before the message is posted.
    processing.value = false
    // A null exception means the save succeeded.
    val error = result.exceptionOrNull()
    onMessage(if (error == null) "Saved a clean copy (no metadata)" else error.message ?: "Failed")
}
