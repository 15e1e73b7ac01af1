/*
 * Reads media info for the picked uri on the IO dispatcher, then stores it in holder once
 * withContext returns.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PickVideoCoroutine(
    private val context: Context,
    private val uri: Uri,
    private val holder: MutableState<MediaEditor.Info?>,
) {
    suspend fun run()
    {
        val info = withContext(Dispatchers.IO) {
            MediaEditor.readInfo(context, uri)
        }
        holder.value = info
    }
}
