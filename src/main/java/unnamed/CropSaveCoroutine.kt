package unnamed

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun cropSave(context: Context, destUri: Uri, destUri2: Uri, onResult: (String) -> Unit, processing: MutableState<Boolean>, format: MutableState<ImageFormat>, quality: MutableIntState, sliderHolder: MutableFloatState, qualityHolder: MutableFloatState, scaleHolder: MutableFloatState, strokeHolder: MutableFloatState) {
    processing.value = true
    // The holders are read once, at save time. Their argument order must match crop's parameters.
    // Processing clears before reporting either outcome.
    ImageTools.crop(context, destUri, destUri2, format.value, quality.intValue, sliderHolder.floatValue, qualityHolder.floatValue, scaleHolder.floatValue, strokeHolder.floatValue)
        .also { processing.value = false }.fold(onSuccess = { onResult("Cropped image saved") }, onFailure = { onResult(it.message ?: "Failed") })
    return
}
