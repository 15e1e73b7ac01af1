/*
 * Merges the tracks in tracksState into one AAC file at uri, setting saving and progress state
 * during the merge, clearing them after, then passing a status string to onDone.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Merges the picked tracks and saves the result as .m4a.
 */
internal class MergeSaveTask(
    private val context: Context,
    private val uri: Uri,
    private val tracksState: MutableState<List<Uri>>,
    private val savingState: MutableState<Boolean>,
    private val progressState: MutableState<Int?>,
    private val onDone: (String) -> Unit,
) {
    suspend fun run() {
        savingState.value = true
        progressState.value = 0
        val result = exportViaTempFile(context, uri, "out.m4a") { tmp ->
            val current = tracksState.value
            // tracksState is read inside the block rather than at construction, so the list merged
            // is the one current when the export block runs.
            AudioTools.merge(
                context = context,
                inputs = current,
                outputPath = tmp,
                onProgress = { percent -> progressState.value = percent },
            )
        }
        savingState.value = false
        progressState.value = null
        val err = result.exceptionOrNull()
        onDone(if (err == null) "Merged & saved" else err.message ?: "Failed")
    }
}
