package unnamed

/** Coroutine that resets the vault via [AdvancedVault.destroy]. */
suspend fun resetVault(vault: AdvancedVault) {
    // Exceptions from destroy propagate to the calling coroutine.
    vault.destroy()
}
