package unnamed

/** Progress of an import into the password vault: files done of [total], and the overall 0..1 [fraction]. */
data class ImportProgress(
    val done: Int,
    val total: Int,
    val fraction: Float,
)
