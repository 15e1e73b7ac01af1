/*
 * Stamps the text from textState onto the PDF's pages and writes the result to outputUri. Busy is
 * raised during the call, then the outcome is reported as a page count or an error message.
 */
package unnamed

suspend fun PdfWatermarkSaveTask(
    context: android.content.Context,
    inputUri: android.net.Uri,
    outputUri: android.net.Uri,
    onResult: (String) -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    textState: androidx.compose.runtime.MutableState<String>
) {
    busy.value = true
    val text = textState.value
    val result = PdfTools.watermarkPdf(context, inputUri, outputUri, text)
    busy.value = false
    onResult(result.fold({ "Watermarked $it pages" }, { it.message ?: "Failed" }))
}
