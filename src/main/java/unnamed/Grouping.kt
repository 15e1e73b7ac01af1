package unnamed

/** How a listing is split into headed groups. Stored by name. */
enum class Grouping {
    NONE,
    TYPE,
    DATE,
    FIRST_LETTER,
}
