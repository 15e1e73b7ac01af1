package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState

/**
 * Writes text to the chosen document and then reports the result in a snackbar. It does not touch
 * the screen state holders.
 */
class SaveTranscriptCoroutine(
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val uri: Uri,
    private val text: String,
) {
    suspend fun run() {
        // Any exception while opening or writing the stream becomes false, so the user sees
        // "Couldn't save the transcript" instead of the coroutine failing.
        val saved = runCatching {
            checkNotNull(context.contentResolver.openOutputStream(uri)) { "The document could not be opened." }.use { stream ->
                stream.write(text.toByteArray(Charsets.UTF_8))
            }
            true
        }.getOrDefault(false)
        val message = if (saved) "Transcript saved" else "Couldn't save the transcript"
        snackbar.showSnackbar(message)
    }
}
