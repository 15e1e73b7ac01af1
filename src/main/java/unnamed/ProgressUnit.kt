package unnamed

/** What a [Transfer]'s progress numbers count: bytes, or archive entries. */
enum class ProgressUnit {
    BYTES,
    ENTRIES,
}
