package unnamed

import androidx.compose.ui.geometry.Offset

/** A text label centred on [position]; [size] is a fraction of the image's width. */
data class TextMark(
    val position: Offset,
    val text: String,
    val color: Int,
    val size: Float,
    val background: Boolean,
) : MarkupShape
