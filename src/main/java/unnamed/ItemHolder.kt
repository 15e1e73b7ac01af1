/*
 * Provides a mutable holder for a single PlacedCoordinates value, which is null until it is
 * assigned.
 */
package unnamed

class ItemHolder {
    var item: PlacedCoordinates? = null
}
