/*
 * Runs OCR over one PDF into a second destination, streams page progress and status text into
 * Compose state, then reports how many pages were read or the error message.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Runs OCR over the PDF and writes the recognized text. */
internal suspend fun pdfOcrRun(
    context: Context,
    uri: Uri,
    otherUri: Uri,
    onResult: (String) -> Unit,
    busy: MutableState<Boolean>,
    progress: MutableState<Pair<Int, Int>?>,
    status: MutableState<String?>,
) {
    busy.value = true
    progress.value = 0 to 0
    // Clears any status left from an earlier run.
    status.value = null
    val result = PdfOcrEngine.runOcr(
        context,
        uri,
        otherUri,
        onProgress = { page, total -> progress.value = page to total },
        onStatus = { message -> status.value = message },
    )
    busy.value = false
    progress.value = null
    onResult(result.fold({ "Read text from $it pages" }, { it.message ?: "OCR failed" }))
}
