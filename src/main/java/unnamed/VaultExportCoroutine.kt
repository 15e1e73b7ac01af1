package unnamed

import androidx.compose.material3.SnackbarHostState

/**
 * Coroutine that exports a vault entry, hands the exported paths to the trash manager and shows the
 * exported file count in a snackbar.
 */
suspend fun exportVaultFiles(
    vault: AdvancedVault,
    vaultFile: VaultFile,
    appContainer: AppContainer,
    snackbarHostState: SnackbarHostState,
    message: String
) {
    val exported = vault.export(listOf(vaultFile.id))
    appContainer.trashManager.scanFiles(exported.map { it.absolutePath })
    // message must take one format argument; it receives the returned file count, zero if nothing
    // was exported.
    snackbarHostState.showSnackbar(message.format(exported.size))
}
