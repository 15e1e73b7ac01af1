package unnamed

suspend fun PdfRotateSaveTask(
    context: android.content.Context,
    inputUri: android.net.Uri,
    outputUri: android.net.Uri,
    onResult: (String) -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    countHolder: CountHolder
) {
    // busy stays true from here until rotatePages returns.
    setRotateDone(busy, true)
    val degrees = getRotateDegrees(countHolder)
    val result = PdfTools.rotatePages(context, inputUri, outputUri, degrees)
    setRotateDone(busy, false)
    // Success reports the count that rotatePages returns; failure shows the exception message, or
    // "Failed" when it has none.
    onResult(result.fold({ "Rotated $it pages" }, { it.message ?: "Failed" }))
}
