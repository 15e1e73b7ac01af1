package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Export task for the Trim screen: cut the [startMs]..[endMs] window out of the source
 * and write the trimmed clip to [destination].
 */
class TrimSaveTask(
    private val context: Context,
    private val videoUri: Uri,
    private val startMs: Long,
    private val endMs: Long,
    private val isSaving: MutableState<Boolean>,
    private val progress: MutableState<Int?>,
    private val destination: Uri?,
    private val onResult: (String) -> Unit,
) {
    suspend fun run() {
        isSaving.value = true; progress.value = 0
        // The name comes from exportViaTempFile, and each percentage is written straight into
        // progress.
        val runner: suspend (String) -> Result<Unit> = { name ->
            MediaEditor.trimVideo(context, videoUri, name, startMs, endMs) { pct -> progress.value = pct }
        }
        val result = exportViaTempFile(context, destination, "out.mp4") { runner(it) }
        // Null hides the progress indicator once the export has returned, on success or failure.
        isSaving.value = false; progress.value = null
        onResult(result.fold({ "Trimmed & saved" }, { it.message ?: "Failed" }))
    }
}
