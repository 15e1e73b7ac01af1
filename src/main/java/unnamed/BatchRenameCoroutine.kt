/*
 * Renames images in a folder tree to a numbered base name and reports the count or error.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun batchRenameFolder(context: Context, destUri: Uri, onResult: (String) -> Unit, processing: MutableState<Boolean>, nameState: MutableState<String>, startState: MutableState<String>, stepState: MutableState<String>) {
    processing.value = true
    // Non-numeric start text falls back to 1, and stepState text, passed as digits, falls back to
    // 3.
    ImageTools.batchRename(context = context, destTree = destUri, base = nameState.value, start = startState.value.toIntOrNull() ?: 1, digits = stepState.value.toIntOrNull() ?: 3).also { processing.value = false }.fold(onSuccess = { onResult("Renamed $it images") }, onFailure = { onResult(it.message ?: "Failed") })
    return
}
