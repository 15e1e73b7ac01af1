package unnamed

/** The accent colour setting: the palette FyloTheme seeds its colours from. */
typealias AccentPalette = AccentPalette2
