package unnamed

/** One engine of the local scanner, whether it ran, and what it did (or why not). */
data class ScanStep(
    val title: String,
    val available: Boolean,
    val detail: String,
)
