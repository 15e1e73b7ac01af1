/*
 * Pairs a Tile with oz9 bounds and two flags; the second constructor converts qqf bounds through
 * ok5.f.
 */
package unnamed


data class ViewportTile(
    val region: Tile,
    val bounds: oz9,
    val isVisible: Boolean,
    val isBase: Boolean
) {
    constructor(region: Tile, bounds: qqf, isVisible: Boolean, isBase: Boolean) : this(
        region = region,
        bounds = ok5.f(bounds),
        isVisible = isVisible,
        isBase = isBase,
    )
}
