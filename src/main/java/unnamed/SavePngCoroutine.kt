/*
 * Writes a bitmap as a PNG to a chosen document URI on the IO dispatcher. It then reports success
 * or the failure's message through the status and error holders, and always clears the processing
 * flag.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

suspend fun savePngCoroutine(
    context: Context,
    destination: Uri,
    bitmap: Bitmap,
    statusTextHolder: androidx.compose.runtime.MutableState<String?>,
    errorMessageHolder: androidx.compose.runtime.MutableState<String?>,
    processingHolder: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        // Stream opening and PNG compression run on Dispatchers.IO rather than the caller's
        // dispatcher.
        withContext(Dispatchers.IO) {
            // A null stream falls through to error(); use closes the stream even when encoding
            // fails.
            context.contentResolver.openOutputStream(destination, "w")
                ?.use { output ->
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        error("PNG encoding failed.")
                    }
                } ?: error("The selected destination could not be opened.")
        }
        // Reached only when the write block finished without throwing.
        applyStatusText(statusTextHolder, "Transparent PNG saved. The source image was not changed.")
    } catch (cause: CancellationException) {
        // Rethrown so cancellation is not reported as a save failure.
        throw cause
    } catch (cause: Throwable) {
        applyErrorMessage(errorMessageHolder, cause.message ?: "The transparent PNG could not be saved.")
    } finally {
        applyProcessing(processingHolder, false)
    }
}
