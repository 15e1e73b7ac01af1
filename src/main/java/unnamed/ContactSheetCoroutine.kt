package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun contactSheetSave(context: Context, destUri: Uri, onResult: (String) -> Unit, processing: MutableState<Boolean>, selectedUris: MutableState<List<Uri>>, progress: MutableState<Pair<Int, Int>?>, fileName: MutableState<String>, format: MutableState<ImageFormat>, quality: DraftCallback) {
    processing.toggleBooleanState(true); progress.setSizePair(0 to selectedUris2(selectedUris).size)
    // Column text that is not a number is passed as 0.
    val cols = fileName.getFileNameText().toIntOrNull() ?: 0
    // Processing and progress are reset before fold, so both clear even when the sheet fails.
    ImageTools.contactSheet(context, selectedUris2(selectedUris), destUri, format.getOutputFormatValue(), quality.getQualityLevelValue(), cols) { d, t -> progress.setSizePair(d to t) }.also { processing.toggleBooleanState(false); progress.setSizePair(null) }.fold(onSuccess = { onResult("Contact sheet saved") }, onFailure = { onResult(it.message ?: "Failed") })
    return
}
