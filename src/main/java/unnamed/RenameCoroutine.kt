/*
 * Renames a remote item within its current folder, showing a progress overlay during the call and
 * a snackbar for the outcome. The overlay is cleared once, before the result is reported.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableIntState

suspend fun renameCoroutine(
    renamed: NetworkItem,
    operation: afc<OperationOverlayState?>,
    repository: RemoteFileRepository,
    connection: RemoteConnection,
    oldName: String,
    newName: String,
    refreshToken: MutableIntState,
    scope: um4,
    snackbarHost: z6i,
    context: Context
) {
    updateProgress(
        operation,
        OperationOverlayState("Renaming ${renamed.name}\u2026")
    )
    // The new path sits in the item's parent folder. A throw from childPath becomes a failure, so
    // rename is never called.
    val result = kotlin.runCatching {
        // substringBeforeLast keeps everything before the final slash, so "/docs/a.txt" gives
        // "/docs". A path with no slash falls back to an empty parent.
        repository.childPath(
            connection,
            renamed.path.substringBeforeLast('/', ""),
            newName
        )
    }.fold(
        onSuccess = {
            repository.rename(
                connection,
                renamed.path,
                it,
                renamed.isFolder
            )
        },
        onFailure = { Result.failure(it) }
    )

    updateProgress(operation, null)

    // The success message uses newName as given, not the path that childPath built.
    if (result.isSuccess) {
        refresh(refreshToken)
        showSnackbar(
            scope,
            snackbarHost,
            "Renamed to $newName"
        )
    }
    val causeException = result.exceptionOrNull()

    if (causeException != null) {
        showSnackbar(
            scope,
            snackbarHost,
            errorMessage(context, causeException, "Couldn't rename the item")
        )
    }
}
