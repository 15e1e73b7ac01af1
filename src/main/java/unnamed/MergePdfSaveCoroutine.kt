package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Merges the added PDFs and saves the result to [uri]. */
internal suspend fun mergePdfSave(
    context: Context,
    uri: Uri,
    onResult: (String) -> Unit,
    busy: MutableState<Boolean>,
    fileUris: MutableState<List<Uri>>,
) {
    // Raised here and lowered only after mergePdfs returns.
    busy.value = true
    val result = PdfTools.mergePdfs(context, fileUris.value, uri)
    busy.value = false
    // On success, the value is the merged page count.
    onResult(result.fold({ "Merged $it pages" }, { it.message ?: "Merge failed" }))
}
