/*
 * Runs TagsSaveRunner on the IO dispatcher and turns its Result into a user message. The shared
 * saving flag is raised before the write and cleared once it ends, so the UI can show a busy state
 * in between.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the edited tags away from the main thread, then reports the outcome through onDone.
private class AudioTagsSaveTask(
    private val context: Context,
    private val sourceUri: Uri,
    private val outputUri: Uri,
    private val tagsState: MutableState<Id3TagHelper.AudioTags>,
    private val saving: MutableState<Boolean>,
    private val onDone: (String) -> Unit,
) {
    suspend fun run() {
        saving.value = true
        // withContext suspends until the runner returns, so saving stays true for the whole write
        // and is reset only afterwards.
        val result = withContext(Dispatchers.IO) {
            TagsSaveRunner(context, sourceUri, outputUri, tagsState).run()
        }
        saving.value = false
        val error = result.exceptionOrNull()
        onDone(if (error == null) "Saved with the new details" else error.message ?: "Couldn't save")
    }
}
