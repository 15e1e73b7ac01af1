package unnamed

import androidx.compose.ui.geometry.Rect

/** A region that is pixelated; [smooth] gives a blurred look instead of hard blocks. */
data class MosaicRegion(
    val smooth: Boolean,
    val bounds: Rect,
) : MarkupShape
