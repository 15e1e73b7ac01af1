/*
 * Contract for computing a Long offset from an Int within an i3h scope.
 */
package unnamed

interface OffsetProvider {
    fun i3h.calculateOffset(offset: Int): Long
}
