package unnamed

/** Compose's screen density, under the name the layout code copied into this package uses. */
typealias Density2 = androidx.compose.ui.unit.Density
