package unnamed

/** One junk item the junk finder found: where it is, its name, its kind and its size in bytes. */
data class JunkFile(
    val path: String,
    val name: String,
    val kind: JunkFileType,
    val size: Long,
)
