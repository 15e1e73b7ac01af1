package unnamed

/** The highlight colour that LocalSeedColor hands to file tiles. */
enum class HighlightColor {
    YELLOW
}
