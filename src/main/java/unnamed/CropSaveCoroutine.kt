/*
 * Crops one image using four edge values held in float state and saves it to the destination in
 * the chosen format and quality.
 */
package unnamed

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun cropSave(context: Context, sourceUri: Uri, destUri: Uri, onResult: (String) -> Unit, processing: MutableState<Boolean>, format: MutableState<ImageFormat>, quality: MutableIntState, cropLeft: MutableFloatState, cropTop: MutableFloatState, cropRight: MutableFloatState, cropBottom: MutableFloatState) {
    processing.value = true
    // Edges are read in left, top, right, bottom order at call time, and the busy flag clears
    // before the result is reported.
    ImageTools.crop(context, sourceUri, destUri, format.value, quality.intValue, cropLeft.floatValue, cropTop.floatValue, cropRight.floatValue, cropBottom.floatValue)
        .also { processing.value = false }.fold(onSuccess = { onResult("Cropped image saved") }, onFailure = { onResult(it.message ?: "Failed") })
    return
}
