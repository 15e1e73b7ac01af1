/*
 * Returns mapper applied to items[index]; out-of-range indexes throw.
 */
package unnamed

class IndexedItemMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
