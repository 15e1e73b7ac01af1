package unnamed

/** Sort direction. Stored by name. */
enum class SortDirection {
    ASC,
    DESC,
}
