/*
 * Imports the chosen URIs into the vault, publishing each progress update to the progress state,
 * then clears it and shows a snackbar with imported and failed counts.
 */
package unnamed

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

suspend fun vaultImportCoroutine(
    vault: AdvancedVault,
    uris: List<Uri>,
    importedFormat: String,
    failedFormat: String,
    snackbar: SnackbarHostState,
    busyFlag: MutableState<Boolean>,
    progress: MutableState<ImportProgress?>
) {
    val summary = vault.`import`(uris, busyFlag.value) { importProgress ->
        progress.value = importProgress
    }
    progress.value = null
    var result = String.format(importedFormat, summary.importedCount)
    // A zero failure count leaves only the imported text; otherwise the failed text follows after
    // one space.
    if (summary.failedCount > 0) {
        val failedText = String.format(failedFormat, summary.failedCount)
        result = result + " " + failedText
    }
    snackbar.showSnackbar(result)
}
