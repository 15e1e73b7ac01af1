package unnamed

/** Progress of a permanent delete from the bin: item [done] of [total], its name, and the byte fraction. */
data class RecycleBinProgress(
    val done: Int,
    val total: Int,
    val name: String,
    val fraction: Float,
)
