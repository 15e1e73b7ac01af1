package unnamed

/** One open-source attribution: the component, its author, its licence and where it lives. */
data class LicenseEntry(
    val name: String,
    val author: String,
    val license: String,
    val url: String,
)
