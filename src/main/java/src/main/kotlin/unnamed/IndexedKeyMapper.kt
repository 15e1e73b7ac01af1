/*
 * Adapts a two-argument mapper into an index-only function: each call looks up items[index] and
 * passes both the index and that item on.
 */
package unnamed

private class IndexedKeyMapper(
    private val mapper: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(item: Int): Any? {
        return mapper.invoke(item, items[item])
    }
}
