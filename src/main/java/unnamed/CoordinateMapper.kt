package unnamed

/**
 * calculate is only stored here; this class never invokes it.
 */
internal abstract class CoordinateMapper(val calculate: oae.a.(Float) -> Float) {
    /**
     * It translates coordinate from sourceCoordinates space to target one.
     */
    abstract fun mapCoordinate(
        coordinate: Float,
        sourceCoordinates: pna,
        targetCoordinates: pna
    ): Float
}
