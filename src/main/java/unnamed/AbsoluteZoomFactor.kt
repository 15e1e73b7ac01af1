package unnamed

/**
 * The final zoom is the base zoom scaled by the user multiplier.
 */
public data class AbsoluteZoomFactor(val baseZoom: BaseZoom, val userZoom: UserZoom) {
    public companion object {
        /**
         * For example, a base scale of 2 and a final zoom of 3 give a user zoom of 1.5.
         */
        public fun fromScale(baseZoom: BaseZoom, finalZoom: Float): AbsoluteZoomFactor {
            return AbsoluteZoomFactor(baseZoom, UserZoom(finalZoom / scaleOf(baseZoom)))
        }

        public fun fromRatio(baseZoom: BaseZoom, finalZoom: BaseZoom): AbsoluteZoomFactor {
            return AbsoluteZoomFactor(baseZoom, UserZoom(scaleOf(finalZoom) / scaleOf(baseZoom)))
        }

        public fun maxZoomFor(baseZoom: BaseZoom, range: ZoomRange): AbsoluteZoomFactor {
            return AbsoluteZoomFactor(baseZoom, UserZoom(range.maxZoom(baseZoom) / baseZoom.factor()))
        }

        public fun minZoomFor(baseZoom: BaseZoom, range: ZoomRange): AbsoluteZoomFactor {
            return AbsoluteZoomFactor(baseZoom, UserZoom(range.minZoom(baseZoom) / baseZoom.factor()))
        }
    }

    /**
     * Constrain the user-entered zoom for the given base zoom, allowing the value to go slightly
     * beyond the actual min and max zoom
     *
     * @param range supported zoom range
     * @param leewayPercentForMinZoom fraction by which the value may go below the min zoom
     * @param leewayPercentForMaxZoom fraction by which the value may go above the max zoom
     */
    public fun applyLeeway(
        range: ZoomRange,
        leewayPercentForMinZoom: Float = 0.0f,
        leewayPercentForMaxZoom: Float = leewayPercentForMinZoom,
    ): AbsoluteZoomFactor {
        val minZoom = minZoomFor(baseZoom, range).userZoom.value
        val maxZoom = maxZoomFor(baseZoom, range).userZoom.value
        // Leeway is a fraction of each bound. With min 1, max 4 and leeway 0.1, values from 0.9 to
        // 4.4 are kept.
        return copy(
            userZoom =
                UserZoom(
                    userZoom.value
                        .coerceIn(
                            minZoom * (1f - leewayPercentForMinZoom),
                            maxZoom * (1f + leewayPercentForMaxZoom),
                        )
                )
        )
    }

    public fun scale(): Float = scaleOf(asPacked())

    public fun asPacked(): BaseZoom = scaledBy(baseZoom, userZoom)

    public fun isAtMaxZoom(range: ZoomRange): Boolean {
        val epsilon = 0.001f
        // Only the gap below max is measured, so a scale beyond max also counts as at max.
        return (maxZoomFor(baseZoom, range).scale().minus(this.scale())) < epsilon
    }

    public fun isAtMinZoom(range: ZoomRange): Boolean {
        val epsilon = 0.001f
        // A scale below min also counts as at min, since only the gap above min is measured.
        return (this.scale() - minZoomFor(baseZoom, range).scale()) < epsilon
    }
}
