package unnamed

/**
 * The file icon set. [packName] is the folder under assets/fileicons that holds the pack's
 * <kind>.svg icons; null for the original per-extension icons. Stored by name.
 */
enum class IconPack(val displayName: String, val packName: String?) {
    ORIGINAL("Original", null),
}
