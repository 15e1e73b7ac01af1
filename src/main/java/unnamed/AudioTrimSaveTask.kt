/*
 * Cuts a source audio file between startMs and endMs and writes the result to outputUri through
 * exportViaTempFile. run sets saving and resets progress to 0, then hands the export to the nested
 * task, whose callback feeds progress values into shared state. It then clears both flags before
 * sending the message to onDone.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private class AudioTrimSaveTask(
    private val context: Context,
    private val sourceUri: Uri,
    private val outputUri: Uri,
    private val startMs: Long,
    private val endMs: Long,
    private val saving: MutableState<Boolean>,
    private val progress: MutableState<Int?>,
    private val onDone: (String) -> Unit,
) {
    private class TrimExportTask(
        private val context: Context, private val sourceUri: Uri,
        private val startMs: Long, private val endMs: Long,
        private val progress: MutableState<Int?>,
    ) {
        suspend fun run(ext: String): Result<Unit> =
            AudioTools.trim(context, sourceUri, ext, startMs, endMs) { progress.value = it }
    }

    suspend fun run() {
        saving.value = true
        progress.value = 0
        // The lambda receives a string from exportViaTempFile and passes it on as the output
        // argument to AudioTools.trim.
        val result = exportViaTempFile(context, outputUri, "out.m4a") { ext ->
            TrimExportTask(context, sourceUri, startMs, endMs, progress).run(ext)
        }
        saving.value = false
        progress.value = null
        // A null throwable means success, and an exception without a message falls back to Failed.
        val msgFor: (Throwable?) -> String = { e -> if (e == null) "Trimmed & saved" else e.message ?: "Failed" }
        onDone(msgFor(result.exceptionOrNull()))
    }
}
