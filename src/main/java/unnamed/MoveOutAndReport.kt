package unnamed

import androidx.compose.runtime.MutableIntState

import androidx.compose.material3.SnackbarHostState

// Moves the entry out of the vault, bumps the refresh counter on success and reports the outcome.
internal suspend fun moveOutAndReport(
    repo: com.elmedor.fylofilemanager.data.vault.VaultRepository,
    item: VaultItem,
    path: String,
    snackbar: SnackbarHostState,
    refreshTick: MutableIntState,
) {
    val result = repo.moveOutOfFolder(item, path)
    if (result.isSuccess) {
        // The counter is bumped before the message because showing the snackbar suspends until it
        // is dismissed.
        refreshTick.intValue += 1
        showSnackbarMessage(snackbar, "Moved out of vault")
    }
    // A failure with no message falls back to generic text.
    result.exceptionOrNull()?.let { error ->
        showSnackbarMessage(snackbar, error.message ?: "Couldn't move out")
    }
}
