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
        setActiveFlag(running, true)
        setIntegerState2(progress, 0)
        // Unlike compression, no duration is passed; merge writes the selected list into the
        // target given as it.
        val result = exportToUri(context, uri, "out.mp4") {
            MediaEditor.merge(context, getSelectedUriList(uris), it) {
                setIntegerState2(progress, it)
            }
        }
        setActiveFlag(running, false)
        setIntegerState2(progress, null)
        // A failure shows its message, or "Failed" if none.
        onDone(result.exceptionOrNull()?.let { it.message ?: "Failed" } ?: "Merged & saved")
    }
}
