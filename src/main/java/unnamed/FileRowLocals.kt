package unnamed

import androidx.compose.runtime.staticCompositionLocalOf

/** True where the file rows use their compact layout (smaller thumb, type and options button). */
val LocalDenseRows = staticCompositionLocalOf { false }

/** Factor the leading thumbnails of the file rows are scaled by. */
val LocalThumbScale = staticCompositionLocalOf { 1f }
