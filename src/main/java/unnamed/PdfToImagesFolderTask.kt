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
    setPdfValidFlag(busy, true)
    // The total is not known until the export reports it, so progress starts at 0 of 0.
    setToImagesProgress(progressState, Pair(0, 0))
    val pickedName = getToImagesNameAlias(nameState)
    // Name without its extension; falls back to "page" when nothing was picked.
    val baseName = pickedName?.substringBeforeLast('.') ?: "page"
    val isPng = isPngFormatAlias(pngState)
    val result = PdfTools.exportPagesToImages(context, inputUri, outputUri, isPng, 2f, baseName) { cur, total ->
        setToImagesProgress(progressState, Pair(cur, total))
    }
    setPdfValidFlag(busy, false)
    // Progress is cleared to null only after exportPagesToImages returns, whether it succeeded or
    // failed.
    setToImagesProgress(progressState, null)
    onResult(result.fold({ "Exported $it images" }, { it.message ?: "Failed" }))
}
