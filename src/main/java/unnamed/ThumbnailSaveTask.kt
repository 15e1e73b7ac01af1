package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Save task for the Thumbnail screen: write the frame at [previewTimeUs] of the source video
 * to [destination].
 */
class ThumbnailSaveTask(
    private val context: Context,
    private val videoUri: Uri,
    private val previewTimeUs: Long,
    private val isSaving: MutableState<Boolean>,
    private val destination: Uri?,
    private val onResult: (String) -> Unit,
) {
    suspend fun run() {
        isSaving.value = true
        // A null destination is passed through unchanged.
        val result = MediaEditor.saveThumbnail(context, videoUri, destination, previewTimeUs)
        // Saving is cleared before onResult, so the callback sees the finished state.
        isSaving.value = false
        onResult(result.fold({ "Thumbnail saved" }, { it.message ?: "Failed" }))
    }
}
