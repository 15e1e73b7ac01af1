/*
 * Checks a server connection by listing its root directory. Only when that listing succeeds is the
 * connection saved, the add sheet closed and the saved id passed to onConnected. A failed save or
 * a failed listing writes its message to errorMessage, and the connecting flag is cleared at the
 * end either way.
 */
package unnamed

import androidx.compose.runtime.MutableState

internal suspend fun connectJob(remoteFileRepository: RemoteFileRepository, connection:ServerConnection, connectionStore:ServerStore, onConnected:(String)->Unit, addSheetVisible:MutableState<Boolean>, errorMessage:MutableState<String>, defaultErrorMessage:String, connecting:MutableState<Boolean>) {
  val listing: Result<List<RemoteEntry>> = remoteFileRepository.list(connection,"/")
  if (listing.isSuccess) {
    val saveResult: Result<ServerConnection> = connectionStore.saveConnection(connection)
    if (saveResult.isSuccess) {
      val saved: ServerConnection = saveResult.getOrThrow()
      addSheetVisible.value = false
      onConnected(saved.id)
    }

    val saveError: Throwable? = saveResult.exceptionOrNull()
    if (saveError != null) {
      errorMessage.value = saveError.message ?: "Couldn't securely save the connection."
    }
  }

  // A failed listing never reaches the save step, so at most one of the two error paths writes
  // errorMessage.
  val error: Throwable? = listing.exceptionOrNull()
  if (error != null) {
    // A credential failure shows the caller's message instead of the exception's own.
    errorMessage.value = (if ((error is CredentialException)) defaultErrorMessage else error.message ?: "Couldn't connect to this server.")
  }

  connecting.value = false
}
