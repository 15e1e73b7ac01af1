package unnamed

import androidx.compose.material.icons.Icons

/**
 * The icon set the app draws with: the rounded Material icons (the vectors in this package are
 * built as "Rounded.*" on it).
 */
typealias IconGroup = Icons.Rounded
