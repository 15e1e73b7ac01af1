package unnamed

/**
 * Coroutine that renames the vault entry identified by [vaultFile] to the text held in [nameInput].
 */
suspend fun renameVaultEntry(
    vault: AdvancedVault,
    vaultFile: VaultFile,
    nameInput: androidx.compose.runtime.MutableState<String>
) {
    // nameInput is read only when this line runs, not at launch.
    vault.rename(vaultFile.id, nameInput.value)
}
