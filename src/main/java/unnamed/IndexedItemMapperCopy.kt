/*
 * Same lookup as IndexedItemMapper: mapper of items[index], throwing when out of range.
 */
package unnamed

class IndexedItemMapperCopy(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
