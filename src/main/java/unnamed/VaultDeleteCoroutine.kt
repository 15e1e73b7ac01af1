package unnamed

/** Coroutine that deletes a single vault entry. */
suspend fun deleteVaultFile(vault: AdvancedVault, vaultFile: VaultFile) {
    // The single id is wrapped in a list for the batch delete call.
    vault.delete(listOf(vaultFile.id))
}
