package unnamed

// Resolves the row key for an index by passing the index and its item to the key function.
class IndexedItemAdapter(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
