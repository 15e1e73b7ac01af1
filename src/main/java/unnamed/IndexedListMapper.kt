/*
 * Applies mapper to the item at an index; a bad index makes List.get throw.
 */
package unnamed

internal class IndexedListMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper.invoke(items[index])
}
