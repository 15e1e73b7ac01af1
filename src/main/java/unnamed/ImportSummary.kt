package unnamed

/** Result of an import into the password vault: files imported, failed, and sources left undeleted. */
data class ImportSummary(
    val importedCount: Int,
    val failedCount: Int,
    val undeletedCount: Int,
)
