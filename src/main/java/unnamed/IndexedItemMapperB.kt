/*
 * Index-based function that looks up items[index] and returns the mapper's result for that item,
 * so an invalid index throws.
 */
package unnamed

private class IndexedItemMapperB(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(item: Int): Any? {
        return mapper(items[item])
    }
}
