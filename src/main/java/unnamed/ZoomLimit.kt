package unnamed

/**
 * Pairs a zoom factor with an OverzoomEffect as one value-equal record.
 */
data class ZoomLimit(val factor: Float,
                     val overzoomEffect: OverzoomEffect)
