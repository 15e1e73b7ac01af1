package unnamed

/** One root signal that fired during RootDetector.scan: what was checked and what was found. */
data class RootFinding(
    val category: String,
    val detail: String,
)
