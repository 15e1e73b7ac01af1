package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun cropSave(context: Context, destUri: Uri, destUri2: Uri, onResult: (String) -> Unit, processing: MutableState<Boolean>, format: MutableState<ImageFormat>, quality: DraftCallback, sliderHolder: FloatHolder, qualityHolder: FloatHolder, scaleHolder: FloatHolder, strokeHolder: FloatHolder) {
    processing.setFlagState5(true)
    // The holders are read once, at save time. Their argument order must match crop's parameters.
    // Processing clears before reporting either outcome.
    ImageTools.crop(context, destUri, destUri2, format.readImageFormat(), quality.readQualityValue(), sliderHolder.readSliderFloat(), qualityHolder.readQualityFloat(), scaleHolder.readScaleFactor(), strokeHolder.readStrokeWidth())
        .also { processing.setFlagState5(false) }.fold(onSuccess = { onResult("Cropped image saved") }, onFailure = { onResult(it.message ?: "Failed") })
    return
}
