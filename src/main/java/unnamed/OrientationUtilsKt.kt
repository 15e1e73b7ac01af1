package unnamed

import androidx.compose.foundation.gestures.Orientation

/**
 * Size of the item along the main axis of [orientation].
 */
internal fun KeyedItemInfo.mainAxisSize(orientation: Orientation): Int =
    if (orientation == Orientation.Vertical) size else span
