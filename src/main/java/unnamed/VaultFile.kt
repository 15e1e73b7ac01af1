package unnamed

/**
 * One file in the password vault ([AdvancedVault]): its blob id, display name, plaintext size,
 * MIME type (null when unknown) and when it was added.
 */
data class VaultFile(
    val id: String,
    val name: String,
    val size: Long,
    val mime: String?,
    val added: Long,
) {
    /** Key the vault list sorts on, newest first. */
    val sortKey: Long get() = added
}
