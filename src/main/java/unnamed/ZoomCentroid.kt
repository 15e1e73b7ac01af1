package unnamed

import androidx.compose.ui.geometry.Offset

/**
 *  Determines which point of the zoomed content stays fixed while zooming.
 *
 *  Use [ZoomCentroid.forCentroid] to zoom around a given point.
 */
public sealed class ZoomCentroid {
    /**
     * Given the current [ZoomState] and the target zoom factor, computes the
     * position that should remain fixed.
     *
     * @param state The current [ZoomState]
     * @param targetZoomFactor The target zoom factor.
     */
    abstract fun computeCentroid(
        state: ZoomState,
        targetZoomFactor: Float
    ): Offset

    /**
     * Always zooms around the given [centroid].
     */
    private class ZoomAroundCentroid(val centroid: Offset) : ZoomCentroid() {
        /**
         * The state and the target factor are ignored, so the fixed point stays the same at every
         * zoom level.
         */
        override fun computeCentroid(state: ZoomState, targetZoomFactor: Float): Offset {
            return centroid
        }

        /**
         * Equality is by centroid value, so two instances from forCentroid with equal offsets
         * compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ZoomAroundCentroid) return false
            if (centroid != other.centroid) return false
            return true
        }

        /**
         * Derived from centroid alone, to stay consistent with equals.
         */
        override fun hashCode(): Int {
            return centroid.hashCode()
        }

        override fun toString(): String {
            return "ZoomAroundCentroid(centroid=$centroid)"
        }
    }

    /**
     * The only subclass is private, so callers obtain instances through forCentroid.
     */
    internal companion object {
        /**
         * Constructs a [ZoomCentroid] that zooms around the given [centroid].
         */
        fun forCentroid(centroid: Offset): ZoomCentroid = ZoomAroundCentroid(centroid)
    }
}
