package unnamed

/** The accent colours a user can pick for the theme; INDIGO keeps the base scheme. */
enum class AccentPalette {
    INDIGO, BLUE, TEAL, CYAN, GREEN, LIME, AMBER, ORANGE, RED, ROSE, PINK, PURPLE, VIOLET, BROWN
}
