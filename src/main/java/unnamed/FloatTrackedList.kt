/*
 * Keeps items in a list beside a parallel array holding one Float position per item, and the array
 * grows on demand.
 */
package unnamed

internal class FloatTrackedList<T : Any> {
    val items: MutableList<T> = ArrayList()
    var positions = FloatArray(5) { Float.NaN }
        private set

    fun append(item: T, position: Float) {
        items.add(item)
        if (positions.size < items.size) {
            growPositions()
        }
        positions[items.size - 1] = position
    }

    // Copy of the positions that belong to the current items.
    fun positionsSnapshot(): FloatArray = positions.copyOfRange(0, items.size)

    fun growPositions() {
        // copyOf pads new slots with 0f, not NaN. For example, a 6th append grows 5 slots to 8,
        // leaving room for two more.
        positions = positions.copyOf(items.size + 2)
    }
}
