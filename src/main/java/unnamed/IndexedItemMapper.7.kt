package unnamed

/** Maps an index to the result of [item] for the element at that index. */
private class IndexedItemMapper(
    private val item: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = mapItem(index)

    /**
     * The element at index is read first, then passed with the index.
     */
    private fun mapItem(index: Int): Any? = item(index, items[index])
}
