/*
 * Turns an index-and-item transform into an index-only function by passing items[index] along with
 * the index.
 */
package unnamed

private class IndexedItemMapper(
    private val transform: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(index, items[index])
}
