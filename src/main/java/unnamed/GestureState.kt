/*
 * Immutable snapshot of a gesture: user offset, user zoom and last centroid.
 */
package unnamed

import androidx.compose.ui.geometry.Offset

data class GestureState(
    val userOffset: UserOffset,
    val userZoom: UserZoom,
    val lastCentroid: Offset
)
