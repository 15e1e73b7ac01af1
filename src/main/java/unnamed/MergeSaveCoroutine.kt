/*
 * Merges the listed videos into one file saved at uri. Running and progress are raised, then
 * cleared after export, and onDone gets the error message or a success text.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

class MergeSaveCoroutine(
    private val context: Context,
    private val uri: Uri,
    private val onDone: (String) -> Unit,
    private val running: MutableState<Boolean>,
    private val progress: MutableState<Int?>,
    private val uris: MutableState<List<Uri>>,
) {
    suspend fun run()
    {
        running.value = true
        progress.value = 0
        val result = exportViaTempFile(context, uri, "out.mp4") {
            // uris is read once here, so later edits to the list do not change this merge.
            MediaEditor.merge(context, uris.value, it) {
                progress.value = it
            }
        }
        running.value = false
        progress.value = null
        onDone(result.exceptionOrNull()?.let { it.message ?: "Failed" } ?: "Merged & saved")
    }
}
