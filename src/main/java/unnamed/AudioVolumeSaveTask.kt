/*
 * Raises the loudness of a source audio file by the current gain and writes it to outputUri
 * through exportViaTempFile. It follows the same order as the other export tasks: set the saving
 * flag and progress, run the export, clear both, then report to onDone.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private class AudioVolumeSaveTask(
    private val context: Context,
    private val sourceUri: Uri,
    private val outputUri: Uri,
    private val gain: MutableFloatState,
    private val saving: MutableState<Boolean>,
    private val progress: MutableState<Int?>,
    private val onDone: (String) -> Unit,
) {
    private class VolumeExportTask(
        private val context: Context, private val sourceUri: Uri,
        private val gain: MutableFloatState, private val progress: MutableState<Int?>,
    ) {
        suspend fun run(ext: String): Result<Unit> =
            AudioTools.boostVolume(context, sourceUri, ext, gain.floatValue) { progress.value = it }
    }

    suspend fun run() {
        saving.value = true
        progress.value = 0
        val result = exportViaTempFile(context, outputUri, "out.m4a") { ext ->
            VolumeExportTask(context, sourceUri, gain, progress).run(ext)
        }
        saving.value = false
        progress.value = null
        // A null throwable gives the success text, and an exception without a message gives
        // Failed.
        val msgFor: (Throwable?) -> String = { e -> if (e == null) "Boosted & saved" else e.message ?: "Failed" }
        onDone(msgFor(result.exceptionOrNull()))
    }
}
