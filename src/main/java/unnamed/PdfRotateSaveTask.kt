/*
 * Rotates every page of a PDF by the angle held in rotation, with busy raised for the duration of
 * the call. It then reports either the rotated page count or the failure's message, falling back
 * to "Failed".
 */
package unnamed

import androidx.compose.runtime.MutableIntState

suspend fun PdfRotateSaveTask(
    context: android.content.Context,
    inputUri: android.net.Uri,
    outputUri: android.net.Uri,
    onResult: (String) -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    rotation: MutableIntState
) {
    busy.value = true
    // The angle is read once, so later changes to rotation do not affect this run.
    val degrees = rotation.intValue
    val result = PdfTools.rotatePages(context, inputUri, outputUri, degrees)
    busy.value = false
    onResult(result.fold({ "Rotated $it pages" }, { it.message ?: "Failed" }))
}
