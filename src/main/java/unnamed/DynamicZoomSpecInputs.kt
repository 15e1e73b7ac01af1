/*
 * Value holder pairing unscaled content size with scaled and padded-viewport bounds.
 */
package unnamed

data class DynamicZoomSpecInputs(
    val unscaledContentSize: l1i,
    val scaledContentBounds: qqf,
    val paddedViewportBounds: qqf
)
