package unnamed

import androidx.compose.material3.SnackbarHostState

/**
 * Coroutine that decrypts a vault entry and opens it as a [FileEntry],
 * or shows [message] in [snackbarHostState] if no entry could be found for it.
 */
suspend fun openVaultFile(
    vault: AdvancedVault,
    vaultFile: VaultFile,
    onOpen: (FileEntry) -> Unit,
    snackbarHostState: SnackbarHostState,
    appContainer: AppContainer,
    message: String
) {
    val decrypted = vault.decryptForViewing(vaultFile.id)
    // A null decrypt result skips the repository lookup, so both a failed decryption and an
    // unknown path end in the snackbar.
    val entry = decrypted?.let { appContainer.fileRepository.findEntry(it.absolutePath) }
    if (entry != null) {
        onOpen(entry)
    } else {
        snackbarHostState.showSnackbar(message)
    }
}
