/*
 * Blurs faces found in one image, writes the result to the output URI in the chosen format and
 * quality, and reports how many were blurred.
 */
package unnamed

import androidx.compose.runtime.MutableIntState

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun blurFacesSave(context: Context, inputUri: Uri, outputUri: Uri, onResult: (String) -> Unit, processing: MutableState<Boolean>, format: MutableState<ImageFormat>, quality: MutableIntState) {
    processing.value = true
    // The busy flag clears on both outcomes.
    FaceBlur.blurFaces(context, inputUri, outputUri, format.value, quality.intValue).also { processing.value = false }.fold(onSuccess = { onResult("Blurred $it face(s)") }, onFailure = { onResult(it.message ?: "Failed") })
    return
}
