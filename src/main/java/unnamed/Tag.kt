package unnamed

/** A user tag: its id, shown name and colour. */
data class Tag(
    val id: String,
    val name: String,
    val color: TagColor,
)
