/*
 * Renders each PDF page to an image file in an output folder, choosing PNG output when pngState is
 * true. Progress is shown while busy, and the export result becomes a message passed to onResult.
 */
package unnamed

suspend fun PdfToImagesFolderTask(
    context: android.content.Context,
    inputUri: android.net.Uri,
    outputUri: android.net.Uri,
    onResult: (String) -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    progressState: androidx.compose.runtime.MutableState<Pair<Int, Int>?>,
    nameState: androidx.compose.runtime.MutableState<String?>,
    pngState: androidx.compose.runtime.MutableState<Boolean>
) {
    busy.value = true
    // The total is unknown until the first callback, so progress is seeded as (0, 0).
    progressState.value = Pair(0, 0)
    val pickedName = nameState.value
    // For example "scan.pdf" gives "scan", while a null name falls back to "page".
    val baseName = pickedName?.substringBeforeLast('.') ?: "page"
    val isPng = pngState.value
    val result = PdfTools.exportPagesToImages(context, inputUri, outputUri, isPng, 2f, baseName) { cur, total ->
        progressState.value = Pair(cur, total)
    }
    busy.value = false
    progressState.value = null
    onResult(result.fold({ "Exported $it images" }, { it.message ?: "Failed" }))
}
