package unnamed

/** A slide master with its theme, colour map and text styles. */
typealias PartBundle = ThemedTextStyles

typealias PlaceholderStyles = ThemedTextStyles
