package unnamed

/** The sections of the home screen, in their default order. Stored by name. */
enum class HomeSection {
    STORAGE,
    CATEGORIES,
    QUICK_ACCESS,
    UTILITIES,
    BOOKMARKS,
    RECENTS,
    TOOLS,
}
