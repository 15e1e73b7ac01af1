/*
 * Pulls the audio track out of a source file as AAC and writes it to outputUri through
 * exportViaTempFile. Progress values from AudioTools go into the shared progress state, which
 * starts at 0 and is set to null when the export finishes. After that, onDone receives the outcome
 * message.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private class ExtractAudioSaveTask(
    private val context: Context,
    private val sourceUri: Uri,
    private val outputUri: Uri,
    private val saving: MutableState<Boolean>,
    private val progress: MutableState<Int?>,
    private val onDone: (String) -> Unit,
) {
    private class ExtractAudioExportTask(
        private val context: Context, private val sourceUri: Uri,
        private val progress: MutableState<Int?>,
    ) {
        suspend fun run(ext: String): Result<Unit> =
            AudioTools.convertToAac(context, sourceUri, ext) { progress.value = it }
    }

    suspend fun run() {
        saving.value = true
        progress.value = 0
        val result = exportViaTempFile(context, outputUri, "out.m4a") { ext ->
            ExtractAudioExportTask(context, sourceUri, progress).run(ext)
        }
        saving.value = false
        progress.value = null
        // A null throwable means success, and an exception without a message falls back to Failed.
        val msgFor: (Throwable?) -> String = { e -> if (e == null) "Audio saved" else e.message ?: "Failed" }
        onDone(msgFor(result.exceptionOrNull()))
    }
}
