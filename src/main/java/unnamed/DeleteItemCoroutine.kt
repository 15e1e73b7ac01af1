/*
 * Deletes one remote item while a progress overlay names it, then reports the outcome by snackbar.
 * The Result from repository.delete picks the branch: on success the overlay is cleared, the
 * refresh token is passed to refresh and a confirmation is shown; on failure the overlay is
 * cleared and an error message with a fallback text is shown.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableIntState

suspend fun deleteItemCoroutine(
    item: NetworkItem,
    repository: RemoteFileRepository,
    connection: RemoteConnection,
    operation: afc<OperationOverlayState?>,
    refreshToken: MutableIntState,
    scope: um4,
    snackbarHost: z6i,
    context: Context
) {
    updateProgress(operation, OperationOverlayState("Deleting ${item.name}…"))
    val result = repository.delete(connection, item.path, item.isFolder)

    if (result.isSuccess) {
        updateProgress(operation, null)
        refresh(refreshToken)
        showSnackbar(scope, snackbarHost, "Deleted ${item.name}")
    }
    val causeException = result.exceptionOrNull()

    if (causeException != null) {
        updateProgress(operation, null)
        showSnackbar(
            scope,
            snackbarHost,
            errorMessage(context, causeException, "Couldn't delete the item")
        )
    }
}
