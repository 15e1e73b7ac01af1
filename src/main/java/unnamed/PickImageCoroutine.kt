/*
 * Loads a picked image into the portrait screen's state. It resolves a display name, decodes a
 * size-bounded bitmap, clears any previous cutout, stores the new portrait and picks a status line
 * by whether the segmentation model is installed. Failures other than cancellation become an error
 * message plus a retry hint, and the processing flag is cleared whatever happens.
 */
package unnamed

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException

suspend fun pickImageCoroutine(
    context: Context,
    uri: Uri,
    cutoutBitmapHolder: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    portraitBitmapHolder: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    portraitFileNameHolder: androidx.compose.runtime.MutableState<String?>,
    modelStateHolder: androidx.compose.runtime.State<DownloadProgress>,
    statusTextHolder: androidx.compose.runtime.MutableState<String?>,
    errorMessageHolder: androidx.compose.runtime.MutableState<String?>,
    processingHolder: androidx.compose.runtime.MutableState<Boolean>,
) {
    var decoded: android.graphics.Bitmap? = null
    try {
        // Falls back to portrait.png when no name can be resolved for the URI.
        val fileName = resolveFileName(context, uri) ?: "portrait.png"
        // A null decode becomes an IllegalStateException whose message is shown to the user.
        val bitmap = checkNotNull(decodeBoundedPortraitAsync(context, uri)) { "This image could not be decoded." }
        applyCutoutBitmap(cutoutBitmapHolder, null)
        applyPortraitBitmap(portraitBitmapHolder, bitmap)
        applyPortraitFileName(portraitFileNameHolder, fileName)
        applyStatusText(
            statusTextHolder,
            if (readModelState(modelStateHolder).status == PortraitModelStatus.INSTALLED) {
                "Ready for local portrait segmentation."
            } else {
                "Install the small verified portrait model, then remove the background."
            },
        )
    } catch (cause: CancellationException) {
        // Rethrown so the coroutine still ends as cancelled instead of reporting an error.
        throw cause
    } catch (cause: Throwable) {
        applyErrorMessage(errorMessageHolder, cause.message ?: "This image could not be decoded.")
        applyStatusText(statusTextHolder, "Choose another portrait to continue.")
    } finally {
        if (decoded != null && !decoded.isRecycled) { decoded.recycle() }
        applyProcessing(processingHolder, false)
    }
}
