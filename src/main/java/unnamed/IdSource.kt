package unnamed

/** Hands out element ids that are unique within one rendered document. */
interface IdSource {
    fun nextId(prefix: String): String
}
