package unnamed

/** What a listing is sorted by. Stored by name. */
enum class SortField {
    NAME,
    SIZE,
    DATE_MODIFIED,
    DATE_ADDED,
    TYPE,
}
