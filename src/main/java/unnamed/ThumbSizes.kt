package unnamed

import androidx.compose.ui.unit.dp

/** Sizes of the leading thumbnail of a file row, before LocalThumbScale. */
object ThumbSizes {
    val regular = 40.dp
    val compact = 32.dp
}
