/*
 * Copy helpers that rebuild a ZoomLimit or ScaleRange, keeping each field unless a named argument
 * replaces it.
 */
package unnamed

fun ZoomLimit.copyWithFactor(
    factor: Float = this.factor,
    overzoomEffect: OverzoomEffect = this.overzoomEffect,
): ZoomLimit = ZoomLimit(factor, overzoomEffect)

fun ScaleRange.copyWithBounds(
    maximum: ZoomLimit = this.maximum,
    minimum: ZoomLimit = this.minimum,
): ScaleRange = ScaleRange(maximum, minimum)
