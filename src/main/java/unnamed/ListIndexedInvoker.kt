/*
 * Same adapter: calls block with index and list[index]; an out-of-range index fails on the lookup.
 */
package unnamed

class ListIndexedInvoker<T>(
    private val block: (Int, T) -> Any?,
    private val list: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return block(index, list[index])
    }
}
