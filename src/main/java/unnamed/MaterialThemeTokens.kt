package unnamed

import androidx.compose.material3.MaterialTheme

/**
 * The theme's colour scheme and type scale, read as MaterialTheme.
 */
typealias MaterialThemeTokens = MaterialTheme
