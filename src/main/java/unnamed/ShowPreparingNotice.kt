/*
 * Shows an Indefinite "Preparing" snackbar naming the item; the call suspends until that snackbar
 * is dismissed.
 */
package unnamed

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showPreparingNotice(snackbar: SnackbarHostState, item: VaultItem) {
    snackbar.showSnackbar(
        message = "Preparing \"${item.name}\"…",
        duration = SnackbarDuration.Indefinite,
    )
}
