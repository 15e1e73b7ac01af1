/*
 * Saves one image as a .ico file, toggling the busy flag and reporting success or the error
 * message.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun icoSave(context: Context, input: Uri, output: Uri, onResult: (String) -> Unit, processing: MutableState<Boolean>) {
    processing.value = true
    ImageTools.saveIcon(context, input, output).also { processing.value = false }.fold(onSuccess = { onResult("Saved .ico (16–256 px)") }, onFailure = { onResult(it.message ?: "Failed") })
    return
}
