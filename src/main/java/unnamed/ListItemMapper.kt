/*
 * Turns a list and a transform into an index-to-value function; an out-of-range index throws from
 * the list lookup.
 */
package unnamed

class ListItemMapper<T>(
    private val transform: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    fun mapItemAt(index: Int): Any? = transform(items[index])

    override fun invoke(index: Int) = mapItemAt(index)
}
