package unnamed

/** The style resolver's name for run formatting: the same thing as [RunStyle]. */
typealias RunProperties = RunStyle
