/*
 * Locks or unlocks the picked PDF with the typed password, writes the result to a second
 * destination, and reports which operation succeeded or the error message.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Locks or unlocks the picked PDF with the entered password and saves it. */
internal suspend fun pdfPasswordSave(
    locked: Boolean,
    context: Context,
    uri: Uri,
    otherUri: Uri,
    onResult: (String) -> Unit,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
) {
    busy.value = true
    // Reads the password once so both branches use the same value.
    val passwordValue = password.value
    val result =
        if (locked) PdfTools.lockPdf(context, uri, otherUri, passwordValue)
        else PdfTools.unlockPdf(context, uri, otherUri, passwordValue)
    busy.value = false
    onResult(
        result.fold({ if (locked) "Locked PDF saved" else "Unlocked PDF saved" }, { it.message ?: "Failed" })
    )
}
