package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Export task for the Speed screen: re-times the source video with the current [speed] and writes
 * the result to [destination].
 */
class SpeedSaveTask(
    private val context: Context,
    private val videoUri: Uri,
    private val speed: MutableFloatState,
    private val isSaving: MutableState<Boolean>,
    private val progress: MutableState<Int?>,
    private val destination: Uri?,
    private val onResult: (String) -> Unit,
) {
    suspend fun run() {
        isSaving.value = true; progress.value = 0
        val saved = speed.floatValue
        val result = exportViaTempFile(context, destination, "out.mp4") { SpeedExporter(context, videoUri, it, speed, progress) }
        // Null clears the progress indicator; 0 above marks it as started.
        isSaving.value = false; progress.value = null
        // The label shows the speed read when the export started, the one the video was made at.
        // An exception without a message becomes "Failed".
        onResult(result.fold({ "Saved at ${formatMultiplier(saved)}×" }, { it.message ?: "Failed" }))
    }
}
