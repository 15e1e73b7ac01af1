/*
 * Creates a folder in the current path, showing a progress overlay during the work and a snackbar
 * for the outcome. The child path is built first, and the directory is created only if that step
 * succeeds, so both steps end in one Result.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableIntState

suspend fun createFolderCoroutine(
    name: String,
    operation: afc<OperationOverlayState?>,
    repository: RemoteFileRepository,
    connection: RemoteConnection,
    currentPath: String,
    refreshToken: MutableIntState,
    scope: um4,
    snackbarHost: z6i,
    context: Context
) {
    updateProgress(operation, OperationOverlayState("Creating $name\u2026"))
    // A throw from childPath becomes a failed Result and createDirectory is skipped; otherwise
    // createDirectory's own Result is kept.
    val result = kotlin.runCatching {
        repository.childPath(
            connection,
            currentPath,
            name
        )
    }.fold(
        onSuccess = { repository.createDirectory(connection, it) },
        onFailure = { Result.failure(it) }
    )
    // The overlay is cleared once, before either snackbar, whatever the outcome.
    updateProgress(operation, null)
    if (result.isSuccess) {
        refresh(refreshToken)
        showSnackbar(scope, snackbarHost, "Folder created")
    }
    val exception = result.exceptionOrNull()
    if (exception != null) {
        showSnackbar(scope, snackbarHost, errorMessage(context, exception, "Couldn't create the folder"))
    }
}
