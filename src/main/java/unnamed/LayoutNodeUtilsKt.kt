/*
 * Returns the ancestor that findAncestorOfKind locates for kind ouc.a(16).
 */
package unnamed

internal fun aoe.layoutCoordinates(): PlacedCoordinates {
    return findAncestorOfKind(this, ouc.a(16))
}
