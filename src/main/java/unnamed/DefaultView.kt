package unnamed

/** How a folder's contents are laid out. Stored by name. */
enum class DefaultView {
    LIST,
    DETAILS,
    GRID,
    GALLERY,
}
