/*
 * Shows a snackbar with the sheet message string resource and suspends until the snackbar is
 * dismissed.
 */
package unnamed

import android.content.Context
import androidx.compose.material3.SnackbarHostState

suspend fun showSheetSnackbar(snackbarHost: SnackbarHostState, context: Context) {
    snackbarHost.showSnackbar(context.getString(ResourceIds.sheetSnackbarMessage))
}
