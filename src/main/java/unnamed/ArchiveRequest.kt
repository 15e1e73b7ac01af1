package unnamed

/** What the archive dialog asks for: the ZIP's base name, and a password for AES-256 (null for none). */
data class ArchiveRequest(
    val archiveName: String,
    val password: String?,
    val encryptFileNames: Boolean,
)
