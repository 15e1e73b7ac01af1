/*
 * Splits a PDF into several files in an output folder and reports the number of files written.
 * Progress starts at zero out of the page count held in countHolder, is updated by each splitPdf
 * callback, and is reset to null when the call returns, alongside the busy flag.
 */
package unnamed

import androidx.compose.runtime.MutableIntState

suspend fun PdfSplitFolderTask(
    context: android.content.Context,
    inputUri: android.net.Uri,
    outputUri: android.net.Uri,
    onResult: (String) -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    countHolder: MutableIntState,
    progressState: androidx.compose.runtime.MutableState<Pair<Int, Int>?>,
    pickedNameState: androidx.compose.runtime.MutableState<String?>,
    partSizeState: androidx.compose.runtime.MutableState<String>
) {
    busy.value = true
    progressState.value = Pair(0, countHolder.intValue)
    val pickedName = pickedNameState.value
    // The extension is dropped: "report.pdf" gives "report", while a null picked name falls back
    // to "part".
    val baseName = pickedName?.substringBeforeLast('.') ?: "part"
    // Text that does not parse as an integer, such as "" or "abc", becomes 1.
    val partSize = partSizeState.value.toIntOrNull() ?: 1
    val result = PdfTools.splitPdf(context, inputUri, outputUri, partSize, baseName) { cur, total ->
        progressState.value = Pair(cur, total)
    }
    busy.value = false
    progressState.value = null
    onResult(result.fold({ "Split into $it files" }, { it.message ?: "Failed" }))
}
