/*
 * Receives list-diff callbacks: item equality queries by old and new index, plus insertion, change
 * and removal notices.
 */
package unnamed

interface DiffCallback {
    fun areItemsEqual(oldIndex: Int, newIndex: Int): Boolean

    fun onInserted(newIndex: Int)

    fun onChanged(oldIndex: Int, newIndex: Int)

    fun onRemoved(atIndex: Int, oldIndex: Int)
}
