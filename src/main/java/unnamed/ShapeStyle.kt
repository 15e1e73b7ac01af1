package unnamed

/** The shape chosen for the storage card, shortcut icons and the FAB. Stored by name. */
enum class ShapeStyle {
    DEFAULT,
}
