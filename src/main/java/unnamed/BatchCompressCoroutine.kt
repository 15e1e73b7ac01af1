/*
 * Compresses the selected images into a destination folder tree while driving Compose state: a
 * busy flag, a done/total progress pair and a summary line, with a short message sent to onResult.
 */
package unnamed

import androidx.compose.runtime.MutableIntState

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun batchCompressFolder(context: Context, destUri: Uri, processing: MutableState<Boolean>, selectedUris: MutableState<List<Uri>>, progress: MutableState<Pair<Int, Int>?>, statusText: MutableState<String?>, format: MutableState<ImageFormat>, quality: MutableIntState, imageSize: MutableState<ImageSize>, onResult: (String) -> Unit) {
    processing.value = true; progress.value = 0 to selectedUris.value.size; statusText.value = null
    // The also step resets the busy flag and progress on both outcomes before either branch runs.
    // Negative savings are shown as zero, and zero skipped or failed counts are left out of the
    // summary.
    selectedUris.value.let { uris -> ImageTools.batchCompress(context, uris = uris, destTree = destUri, format = format.value, quality = quality.intValue, maxDim = imageSize.value.maxDimension, suffix = "_small", onProgress = { d, t -> progress.value = d to t }) }.also { processing.value = false; progress.value = null }.onFailure { e -> onResult(e.message ?: "Couldn't compress these images") }.onSuccess { s -> val size = FormatHelper.formatFileSize(s.savedBytes.coerceAtLeast(0L)); statusText.value = (buildString { append("Saved $size · ${s.written} written"); if (s.skipped > 0) append(" · ${s.skipped} already smaller"); if (s.failed > 0) append(" · ${s.failed} failed") }); onResult("Compressed ${s.written} of ${selectedUris.value.size}") }
    return
}
