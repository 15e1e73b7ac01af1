/*
 * Converts the current image list into a PDF at the chosen destination on the IO dispatcher,
 * publishing page progress into shared Compose state and reporting a one-line summary or the error
 * message.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds a PDF from the added images and saves it to [uri]. */
internal suspend fun imagesToPdfSave(
    context: Context,
    uri: Uri,
    onResult: (String) -> Unit,
    working: MutableState<Boolean>,
    imageUris: MutableState<List<Uri>>,
    progress: MutableState<Pair<Int, Int>?>,
) {
    working.value = true
    // Seeds progress as zero of the image count, e.g. 0 to 5 for five images.
    progress.value = 0 to imageUris.value.size
    val result = withContext(Dispatchers.IO) {
        imagesToPdf(imageUris.value, context, uri) { page, total ->
            progress.value = page to total
        }
    }
    working.value = false
    progress.value = null
    onResult(result.fold({ "Built a $it-page PDF" }, { it.message ?: "Failed" }))
}
