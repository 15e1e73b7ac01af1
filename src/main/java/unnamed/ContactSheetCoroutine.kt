/*
 * Builds one contact sheet image from the selected URIs and saves it, publishing done/total
 * progress while it runs.
 */
package unnamed

import androidx.compose.runtime.MutableIntState

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun contactSheetSave(context: Context, destUri: Uri, onResult: (String) -> Unit, processing: MutableState<Boolean>, selectedUris: MutableState<List<Uri>>, progress: MutableState<Pair<Int, Int>?>, columns: MutableState<String>, format: MutableState<ImageFormat>, quality: MutableIntState) {
    processing.value = true; progress.value = 0 to selectedUris.value.size
    // Column text that isn't an integer becomes 0 and is passed on as is.
    val cols = columns.value.toIntOrNull() ?: 0
    // Progress is cleared with the busy flag, on both outcomes.
    ImageTools.contactSheet(context, selectedUris.value, destUri, format.value, quality.intValue, cols) { d, t -> progress.value = d to t }.also { processing.value = false; progress.value = null }.fold(onSuccess = { onResult("Contact sheet saved") }, onFailure = { onResult(it.message ?: "Failed") })
    return
}
