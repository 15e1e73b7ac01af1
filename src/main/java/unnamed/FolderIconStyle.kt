package unnamed

/**
 * The colour of folder icons. [customIcon] is the icon file under assets/fileicons, or null for
 * the default folder icon. Stored by name.
 */
enum class FolderIconStyle(val customIcon: String?) {
    DEFAULT(null),
    YELLOW("Yellow.png"),
    BLUE("Blue.png"),
    GREEN("Green.png"),
    LIME("Lime.png"),
    ORANGE("Orange.png"),
    RED("Red.png"),
    PINK("Pink.png"),
    PURPLE("Purple.png"),
    VIOLET("Violet.png"),
    TURQUOISE("Turquoise.png"),
    GRAY("Gray.png"),
}
