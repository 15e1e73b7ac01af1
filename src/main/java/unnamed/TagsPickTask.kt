package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads tags from a picked file. */
internal class TagsPickTask(
    private val context: Context,
    private val uri: Uri,
    private val savingState: MutableState<Boolean>,
    private val tagsState: MutableState<Id3TagHelper.AudioTags>,
) {
    suspend fun run() {
        savingState.value = true
        try {
            // The read runs on the IO dispatcher so blocking file access stays off the caller's
            // thread.
            val loaded = withContext(Dispatchers.IO) { Id3TagHelper.readTags(context, uri) }
            tagsState.value = loaded
        } finally {
            // The flag is cleared after the loaded tags are stored, or when the read does not complete.
            savingState.value = false
        }
    }
}
