package unnamed

/** Order of the home tools card: the user's picks as chosen, or most recently used first. */
enum class HomeToolsOrder {
    PICKS,
    RECENT,
}
