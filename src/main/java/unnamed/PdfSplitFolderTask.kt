package unnamed

suspend fun PdfSplitFolderTask(
    context: android.content.Context,
    inputUri: android.net.Uri,
    outputUri: android.net.Uri,
    onResult: (String) -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    countHolder: CountHolder,
    progressState: androidx.compose.runtime.MutableState<Pair<Int, Int>?>,
    pickedNameState: androidx.compose.runtime.MutableState<String?>,
    aliasState: androidx.compose.runtime.MutableState<String>
) {
    setSplitValidFlag(busy, true)
    // Progress starts at zero of the stored count; splitPdf then reports its own current and total
    // values.
    setSplitProgressCopy(progressState, Pair(0, getSplitCount(countHolder)))
    val pickedName = getSplitPickedName(pickedNameState)
    // Drops the extension, so "report.pdf" gives "report"; without a picked name the parts use
    // "part".
    val baseName = pickedName?.substringBeforeLast('.') ?: "part"
    // Empty or non-numeric input falls back to one page per part.
    val partSize = getSplitNameAlias(aliasState).toIntOrNull() ?: 1
    val result = PdfTools.splitPdf(context, inputUri, outputUri, partSize, baseName) { cur, total ->
        setSplitProgressCopy(progressState, Pair(cur, total))
    }
    setSplitValidFlag(busy, false)
    // Progress is cleared to null only after splitPdf returns.
    setSplitProgressCopy(progressState, null)
    onResult(result.fold({ "Split into $it files" }, { it.message ?: "Failed" }))
}
